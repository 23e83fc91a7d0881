/*
 * Holds a subject public key info as its two-element sequence, whose size is checked on
 * construction. The key bits are read from index 1 on demand. The algorithm at index 0 has no
 * getter here, and encoding returns the sequence as is.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 */
public class SubjectPublicKeyInfo extends ASN1Encodable {

	private final ASN1Sequence seq;

	public SubjectPublicKeyInfo(ASN1Sequence seq) {
		if (seq.size() != 2) {
			throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		}
		this.seq = seq;
	}

	/**
	 * Null and existing instances pass through; anything else must convert to a sequence.
	 */
	public static SubjectPublicKeyInfo getInstance(Object obj) {
		if (obj == null || obj instanceof SubjectPublicKeyInfo) {
			return (SubjectPublicKeyInfo) obj;
		}
		return new SubjectPublicKeyInfo(ASN1Sequence.getInstance(obj));
	}

	public DERBitString getPublicKeyData() {
		return DERBitString.getInstance(seq.getObjectAt(1));
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
