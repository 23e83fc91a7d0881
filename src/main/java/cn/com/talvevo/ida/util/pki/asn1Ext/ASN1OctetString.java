/*
 * Reads the octets of the wrapped primitive, which subclasses must supply as a BouncyCastle octet
 * string.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An OCTET STRING.
 */
public abstract class ASN1OctetString extends DERObject {

	ASN1OctetString(ASN1Primitive p) {
		super(p);
	}

	public byte[] getOctets() {
		return ((org.bouncycastle.asn1.ASN1OctetString) bc).getOctets();
	}
}
