package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;

/**
 * A SEQUENCE built from a vector, or one that was parsed.
 */
public class DERSequence extends ASN1Sequence {

	public DERSequence(ASN1EncodableVector v) {
		super(new DLSequence(v.v));
	}

	DERSequence(ASN1Primitive p) {
		super(p);
	}
}
