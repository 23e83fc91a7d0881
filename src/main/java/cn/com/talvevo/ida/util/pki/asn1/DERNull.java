/*
 * The NULL node; the shared instance and each new one hold BouncyCastle's single NULL, so they
 * compare equal.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The NULL value.
 */
public class DERNull extends DERObject {

	public static final DERNull instance = new DERNull();

	public DERNull() {
		super(org.bouncycastle.asn1.DERNull.INSTANCE);
	}

	DERNull(ASN1Primitive p) {
		super(p);
	}
}
