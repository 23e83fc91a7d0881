package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A context-tagged ASN.1 value. A parsed one holds its contents as read: the single inner object
 * when the tag was constructed around one object, otherwise the contents as a SEQUENCE (several
 * objects) or OCTET STRING (primitive), for getInstance(tagged, false) of the types to re-read.
 */
public abstract class ASN1TaggedObject extends DERObject {

	ASN1TaggedObject(ASN1Primitive p) {
		super(p);
	}

	org.bouncycastle.asn1.ASN1TaggedObject tagged() {
		return (org.bouncycastle.asn1.ASN1TaggedObject) toBC();
	}

	public int getTagNo() {
		return tagged().getTagNo();
	}

	public DERObject getObject() {
		return wrap(tagged().getBaseObject());
	}
}
