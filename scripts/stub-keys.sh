#!/usr/bin/env bash
# Build step (generate-test-resources): the stand-in servers' TLS key (target/stubs/server.p12), whose
# certificate names every host of stubs/server/hosts, and a trust store holding that certificate
# (target/stubs/truststore.p12), which the JVM that runs the app is given (pom.xml argLine).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stubs
[ -f $D/truststore.p12 ] && [ $D/truststore.p12 -nt stubs/server/hosts ] && exit 0
rm -rf $D; mkdir -p $D
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) print "dns:" $i }' stubs/server/hosts | sort -u | paste -sd, -)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname "CN=stand-in servers" -ext "SAN=$san" \
  -validity 3650 -keystore $D/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore $D/server.p12 -storepass changeit -file $D/server.cer >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file $D/server.cer -keystore $D/truststore.p12 \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
