/*
 * Reads a PKCS#7 recipient info from the sequence it keeps and exposes only the encrypted key.
 * getInstance returns null and existing instances unchanged and parses anything else as a
 * sequence. Encoding returns the kept sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;

/**
 * RecipientInfo ::= SEQUENCE { version INTEGER, issuerAndSerialNumber,
 * keyEncryptionAlgorithm AlgorithmIdentifier, encryptedKey OCTET STRING } (PKCS#7)
 */
public class RecipientInfo extends ASN1Encodable {

	private final ASN1Sequence seq;

	public RecipientInfo(ASN1Sequence seq) {
		this.seq = seq;
	}

	public static RecipientInfo getInstance(Object obj) {
		if (obj == null || obj instanceof RecipientInfo) {
			return (RecipientInfo) obj;
		}
		return new RecipientInfo(ASN1Sequence.getInstance(obj));
	}

	public DEROctetString getEncryptedKey() {
		// The encrypted key is the fourth element, index 3, after the version, issuer and serial,
		// and key encryption algorithm.
		return DEROctetString.getInstance(seq.getObjectAt(3));
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
