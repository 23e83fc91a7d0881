package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A SEQUENCE that was parsed in (or built for) indefinite-length form; it is written in DER form.
 */
public class BERSequence extends DERSequence {

	public BERSequence(DEREncodableVector v) {
		super(new org.bouncycastle.asn1.BERSequence(v.v));
	}

	BERSequence(ASN1Primitive p) {
		super(p);
	}
}
