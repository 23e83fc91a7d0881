// Stand-in for the JNI PKI toolkit's Flag (cn.com.talvevo.platform.pki), which is not served by any
// registry: the option bits passed with a native sign/verify call.
package cn.com.talvevo.platform.pki;

/**
 * Option bits of a toolkit call: base64 output, SM2, the ASN.1 form of a signature and the FIDO
 * signature type.
 */
public class Flag {

	private boolean base64;

	private boolean sm2;

	private int asn1;

	private int fidoType;

	public Flag(boolean base64) {
		this.base64 = base64;
	}

	public void setBase64(boolean base64) {
		this.base64 = base64;
	}

	public void setSM2(boolean sm2) {
		this.sm2 = sm2;
	}

	public void setAsn1(int asn1) {
		this.asn1 = asn1;
	}

	public void setFidoType(int fidoType) {
		this.fidoType = fidoType;
	}

	/** bit 0 base64, bit 1 SM2, bits 4-7 ASN.1 form, bits 8-15 FIDO type. */
	public int toFlag() {
		return (base64 ? 1 : 0) | (sm2 ? 2 : 0) | (asn1 & 0xF) << 4 | (fidoType & 0xFF) << 8;
	}
}
