package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;

/**
 * One certificate or CRL extension: its critical flag and its extnValue octets (the DER encoding
 * of the extension's own value).
 */
public class X509Extension {

	private final boolean critical;

	private final DEROctetString value;

	public X509Extension(boolean critical, DEROctetString value) {
		this.critical = critical;
		this.value = value;
	}

	public boolean isCritical() {
		return critical;
	}

	public DEROctetString getValue() {
		return value;
	}
}
