package cn.com.talvevo.mctk.net.ssl.checker;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;

import java.security.cert.CertificateException;

/**
 * One check of a server's TLS certificate.
 */
public interface SSLTrustChecker {

	void check(X509Cert serverCert) throws CertificateException;
}
