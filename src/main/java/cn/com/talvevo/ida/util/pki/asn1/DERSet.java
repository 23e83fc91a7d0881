package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSet;

/**
 * A SET; one built from a vector has its elements in DER order.
 */
public class DERSet extends ASN1Set {

	public DERSet() {
		super(new DLSet());
	}

	public DERSet(DEREncodable obj) {
		super(new DLSet(bc(obj)));
	}

	public DERSet(DEREncodableVector v) {
		super(new DLSet(new org.bouncycastle.asn1.DERSet(v.v).toArray()));
	}

	DERSet(ASN1Primitive p) {
		super(p);
	}
}
