package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * A context-tagged value, [tagNo] EXPLICIT or IMPLICIT.
 */
public class DERTaggedObject extends ASN1TaggedObject {

	public DERTaggedObject(boolean explicit, int tagNo, DEREncodable obj) {
		super(new DLTaggedObject(explicit, tagNo, bc(obj)));
	}

	/** An EXPLICIT tag. */
	public DERTaggedObject(int tagNo, DEREncodable obj) {
		this(true, tagNo, obj);
	}

	DERTaggedObject(ASN1Primitive p) {
		super(p);
	}
}
