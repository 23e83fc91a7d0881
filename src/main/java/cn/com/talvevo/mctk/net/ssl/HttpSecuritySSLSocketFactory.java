/*
 * Builds the trust manager behind this factory. Each server certificate is converted into the PKI
 * library's X509Cert and checked in turn: its signature against the given trust certificates, then
 * its validity dates. A failing check throws and ends the TLS handshake.
 */
package cn.com.talvevo.mctk.net.ssl;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.mctk.net.ssl.checker.SSLServCertDateValidChecker;
import cn.com.talvevo.mctk.net.ssl.checker.SSLServSignChecker;
import cn.com.talvevo.mctk.net.ssl.checker.SSLTrustChecker;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory for HttpConnect that trusts a server only if its certificate is signed by one
 * of the given trust certificates and is within its validity.
 */
public class HttpSecuritySSLSocketFactory extends HttpSSLSocketFactory {

	public HttpSecuritySSLSocketFactory(KeyStore truststore, List<X509Cert> trustCerts)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore, trustManager(trustCerts));
	}

	private static TrustManager trustManager(List<X509Cert> trustCerts) {
		// The two checkers are made once per factory and shared by every handshake it serves, and
		// the signature check runs before the date check.
		final SSLTrustChecker[] checkers = { new SSLServSignChecker(trustCerts), new SSLServCertDateValidChecker() };
		return new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				// Every request to validate a client certificate is refused.
				throw new CertificateException("client certificates are not checked here");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				X509Cert serverCert;
				try {
					// Only chain[0], the server's own certificate, is examined here; the rest of
					// the chain is not.
					serverCert = new X509Cert(chain[0].getEncoded());
				} catch (Exception e) {
					throw new CertificateException("server certificate can not be read", e);
				}
				for (SSLTrustChecker checker : checkers) {
					checker.check(serverCert);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				// An empty array, so no accepted issuers are advertised.
				return new X509Certificate[0];
			}
		};
	}
}
