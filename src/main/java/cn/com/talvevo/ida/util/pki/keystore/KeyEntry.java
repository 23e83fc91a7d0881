/*
 * Mutable holder pairing an alias with a certificate and a key; setters store the given references
 * and getters return them, with no check that the key belongs to the certificate.
 */
package cn.com.talvevo.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

/**
 * 密钥项：别名、证书与（可为空的）私钥。
 */
public class KeyEntry {

	private String ailas;

	private X509Cert cert;

	private JKey key;

	public String getAilas() {
		return ailas;
	}

	public void setAilas(String ailas) {
		this.ailas = ailas;
	}

	public X509Cert getCert() {
		return cert;
	}

	public void setCert(X509Cert cert) {
		this.cert = cert;
	}

	public JKey getKey() {
		return key;
	}

	public void setKey(JKey key) {
		this.key = key;
	}
}
