/*
 * An IA5String node whose getString, getOctets and toString all read the held BouncyCastle string,
 * so toString gives the bare text rather than a tagged debug form.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An IA5String.
 */
public class DERIA5String extends DERObject {

	public DERIA5String(String string) {
		super(new org.bouncycastle.asn1.DERIA5String(string));
	}

	DERIA5String(ASN1Primitive p) {
		super(p);
	}

	public String getString() {
		return ((ASN1IA5String) bc).getString();
	}

	public byte[] getOctets() {
		return ((ASN1IA5String) bc).getOctets();
	}

	public String toString() {
		return getString();
	}
}
