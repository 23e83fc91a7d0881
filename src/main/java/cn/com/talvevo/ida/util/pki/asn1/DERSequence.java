package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

/**
 * A SEQUENCE built from encodables, or one that was parsed.
 */
public class DERSequence extends ASN1Sequence {

	public DERSequence() {
		super(new DLSequence());
	}

	public DERSequence(DEREncodable obj) {
		super(new DLSequence(bc(obj)));
	}

	public DERSequence(DEREncodableVector v) {
		super(new DLSequence(v.v));
	}

	DERSequence(ASN1Primitive p) {
		super(p);
	}
}
