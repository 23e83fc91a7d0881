package cn.com.talvevo.ida.util.pki.cipher.param;

import cn.com.talvevo.ida.util.pki.asn1.DERObject;

/**
 * One signer of a parsed PKCS#7 SignedData: signature mechanism type, the signer certificate's
 * serial number (hex), the authenticated and unauthenticated attributes and the signature value.
 */
public class p7signInfo {

	private final String signMech;

	private final String sn;

	private final DERObject[] auths;

	private final DERObject[] unauths;

	private final byte[] signature;

	public p7signInfo(String signMech, String sn, DERObject[] auths, DERObject[] unauths, byte[] signature) {
		this.signMech = signMech;
		this.sn = sn;
		this.auths = auths;
		this.unauths = unauths;
		this.signature = signature;
	}

	public String getSignMech() {
		return signMech;
	}

	public String getSn() {
		return sn;
	}

	public DERObject[] getAuths() {
		return auths;
	}

	public DERObject[] getUnauths() {
		return unauths;
	}

	public byte[] getSignature() {
		return signature;
	}
}
