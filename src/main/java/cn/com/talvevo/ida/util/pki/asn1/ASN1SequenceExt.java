package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.DLSequence;

/**
 * A SEQUENCE that elements can be added to one at a time.
 */
public class ASN1SequenceExt extends DERSequence {

	private final DEREncodableVector v = new DEREncodableVector();

	public ASN1SequenceExt() {
		super();
	}

	public void addObject(DEREncodable obj) {
		v.add(obj);
		bc = new DLSequence(v.v);
	}
}
