#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs of target/aar onto the class path
# (target/classes), then makes R.java and target/resources.ap_ with Debian's aapt from the app's
# res (it wins) and each AAR's res (overlays), and copies R for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x
R=$T/generated-sources/r
mkdir -p $T/classes $R
rm -rf $X; mkdir -p $X

# 1. Unpack every AAR: classes.jar and libs/*.jar into target/classes, res and R.txt kept aside.
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  mkdir -p $X/$n
  unzip -qo "$aar" -d $X/$n
  for jar in $X/$n/classes.jar $X/$n/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
done
rm -f $T/classes/module-info.class $T/classes/META-INF/*.{SF,RSA,DSA}

# 2. Rewrite what aapt v1 rejects in the unpacked (aapt2-built) AAR resources; never the app's res.
python3 scripts/fix-aar-res.py $X

# 3. Framework names newer than API 29, declared with their real ids in a tiny extra "android" package.
EXTRA=$T/android-extra
rm -rf $EXTRA; mkdir -p $EXTRA/res/values
cat > $EXTRA/AndroidManifest.xml <<'M'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
M
python3 scripts/fix-aar-res.py --extra $X $EXTRA/res/values/public.xml
aapt package -f -x -M $EXTRA/AndroidManifest.xml -S $EXTRA/res -I $FW -F $EXTRA/extra.apk

# 4. R.java and the resource APK.
args=()
for d in src/main/res stubs/android/res; do [ -d $d ] && args+=(-S $d); done
for d in $X/*/res; do [ -d $d ] && args+=(-S $d); done
assets=()
for d in src/main/assets $X/*/assets; do [ -d $d ] && assets+=(-A $d); done
mkdir -p $T/r-tmp
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I $FW -I $EXTRA/extra.apk "${assets[@]}" -J $T/r-tmp -F $T/resources.ap_ \
  2> >(grep -v -e '^ResourceType W' -e 'Package not found for resource #0101' >&2)
APP=$(find $T/r-tmp -name R.java)
# drop aapt's Javadoc
python3 - "$APP" $R/cn/valrizo/mobile/digitevidence/R.java <<'P'
import re, sys, os
src = open(sys.argv[1]).read()
src = re.sub(r'/\*.*?\*/', '', src, flags=re.S)
src = "\n".join(l for l in src.splitlines() if l.strip())
os.makedirs(os.path.dirname(sys.argv[2]), exist_ok=True)
open(sys.argv[2], "w").write(src + "\n")
P
# one copy for each library package whose AAR has a non-empty R.txt
for d in $X/*; do
  [ -s $d/R.txt ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] || continue
  out=$R/$(echo $pkg | tr . /)/R.java
  mkdir -p $(dirname $out)
  sed "1s/^package .*;/package $pkg;/" $R/cn/valrizo/mobile/digitevidence/R.java > $out
done
