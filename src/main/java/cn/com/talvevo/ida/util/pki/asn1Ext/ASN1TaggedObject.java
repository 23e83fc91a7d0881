/*
 * Wraps a BouncyCastle tagged object. tagged() is package-private so that DERBitString can read
 * the tagged content with implicit or explicit tagging.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A context-tagged ASN.1 value.
 */
public abstract class ASN1TaggedObject extends DERObject {

	ASN1TaggedObject(ASN1Primitive p) {
		super(p);
	}

	org.bouncycastle.asn1.ASN1TaggedObject tagged() {
		return (org.bouncycastle.asn1.ASN1TaggedObject) bc;
	}

	public int getTagNo() {
		return tagged().getTagNo();
	}

	public static ASN1TaggedObject getInstance(Object obj) {
		// Only passes through an existing tagged node; it neither converts nor unwraps.
		if (obj == null || obj instanceof ASN1TaggedObject) {
			return (ASN1TaggedObject) obj;
		}
		throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
	}
}
