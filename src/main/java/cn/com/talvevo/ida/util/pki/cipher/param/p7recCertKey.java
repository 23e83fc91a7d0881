package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

/**
 * A recipient of a PKCS#7 envelope: its certificate and the private key that opens it.
 */
public class p7recCertKey {

	private final JKey key;

	private final X509Cert cert;

	public p7recCertKey(JKey key, X509Cert cert) {
		this.key = key;
		this.cert = cert;
	}

	public JKey getKey() {
		return key;
	}

	public X509Cert getCert() {
		return cert;
	}
}
