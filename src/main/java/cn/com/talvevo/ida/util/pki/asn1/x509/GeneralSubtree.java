/*
 * Reads a name constraints subtree from its sequence. The base GeneralName is at index 0, and the
 * optional minimum and maximum bounds are found by tag among the later elements. Encoding returns
 * the sequence unchanged.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;

import java.math.BigInteger;

/**
 * GeneralSubtree ::= SEQUENCE { base GeneralName, minimum [0] IMPLICIT INTEGER DEFAULT 0,
 * maximum [1] IMPLICIT INTEGER OPTIONAL }. Its encoding is the sequence given.
 */
public class GeneralSubtree extends ASN1Encodable {

	private final ASN1Sequence seq;

	public GeneralSubtree(ASN1Sequence seq) {
		this.seq = seq;
	}

	public GeneralName getBase() {
		return GeneralName.getInstance(seq.getObjectAt(0));
	}

	public BigInteger getMinimum() {
		BigInteger min = bound(0);
		// An absent minimum defaults to 0, following DEFAULT 0 in the structure.
		return min == null ? BigInteger.ZERO : min;
	}

	/** @return null when absent */
	public BigInteger getMaximum() {
		return bound(1);
	}

	private BigInteger bound(int tagNo) {
		// Scans from index 1 by tag rather than by position, since the minimum may be omitted. For
		// example, [base, [1] 5] gives maximum 5 and minimum 0. The first match wins, and the
		// bounds are implicit, so explicit=false.
		for (int i = 1; i < seq.size(); i++) {
			ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);
			if (o.getTagNo() == tagNo) {
				return DERInteger.getInstance(o, false).getValue();
			}
		}
		return null;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
