/*
 * Wraps a BouncyCastle SubjectPublicKeyInfo, which is the algorithm identifier plus the public-key
 * bit string of an X.509 key. It is built either by parsing a sequence or from an
 * AlgorithmIdentifier and raw key bytes. The getters turn BouncyCastle parts back into this
 * package's types through wrap, and toBC returns the inner object.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 */
public class SubjectPublicKeyInfo extends ASN1Encodable {

	private final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	public SubjectPublicKeyInfo(ASN1Sequence seq) {
		info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(bc(seq));
	}

	/** @param publicKey the subjectPublicKey bits */
	public SubjectPublicKeyInfo(AlgorithmIdentifier algId, byte[] publicKey) {
		// The algorithm is turned into BouncyCastle's type by way of bc; BouncyCastle stores the
		// key bytes as a bit string with no unused bits.
		info = new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
				org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(bc(algId)), publicKey);
	}

	public AlgorithmIdentifier getAlgorithmId() {
		return AlgorithmIdentifier.getInstance(wrap(info.getAlgorithm()));
	}

	public DERBitString getPublicKeyData() {
		return (DERBitString) wrap(info.getPublicKeyData());
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return info;
	}
}
