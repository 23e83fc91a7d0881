/*
 * A GeneralizedTime node without accessors; the time text given is checked and stored by
 * BouncyCastle.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A GeneralizedTime (YYYYMMDDhhmmss[.fff]Z).
 */
public class DERGeneralizedTime extends DERObject {

	public DERGeneralizedTime(String time) {
		super(new org.bouncycastle.asn1.DERGeneralizedTime(time));
	}

	DERGeneralizedTime(ASN1Primitive p) {
		super(p);
	}
}
