/*
 * Gives read access to a PKCS#7 encrypted content info without copying its fields. Each getter
 * reads by position from the kept sequence, and encoding returns that sequence as is.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
 * contentEncryptionAlgorithm AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL }
 */
public class EncryptedContentInfo extends ASN1Encodable {

	private final ASN1Sequence seq;

	public EncryptedContentInfo(ASN1Sequence seq) {
		this.seq = seq;
	}

	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		// Index 1 is the algorithm; index 0, the content type, has no getter here.
		return AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
	}

	/** @return null when absent */
	public DEROctetString getEncryptedContent() {
		// The encrypted bytes are at index 2 under an implicit [0] tag, hence explicit=false. A
		// two-element sequence yields null.
		return seq.size() > 2 ? DEROctetString.getInstance((ASN1TaggedObject) seq.getObjectAt(2), false) : null;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
