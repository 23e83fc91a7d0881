/*
 * Reads a PKCS#7 signed-and-enveloped structure by position from the sequence it holds and encodes
 * that sequence unchanged. Only the recipient infos and the encrypted content info are exposed.
 * getInstance passes null and existing instances through.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;

/**
 * SignedAndEnvelopedData ::= SEQUENCE { version INTEGER, recipientInfos SET OF RecipientInfo,
 * digestAlgorithms SET, encryptedContentInfo, certificates [0] IMPLICIT OPTIONAL,
 * crls [1] IMPLICIT OPTIONAL, signerInfos SET } (PKCS#7)
 */
public class SignedAndEnvelopedData extends ASN1Encodable {

	private final ASN1Sequence seq;

	public SignedAndEnvelopedData(ASN1Sequence seq) {
		this.seq = seq;
	}

	public static SignedAndEnvelopedData getInstance(Object obj) {
		if (obj == null || obj instanceof SignedAndEnvelopedData) {
			return (SignedAndEnvelopedData) obj;
		}
		return new SignedAndEnvelopedData(ASN1Sequence.getInstance(obj));
	}

	public ASN1Set getRecipientInfos() {
		// Index 1 holds recipientInfos; index 0 is the version.
		return ASN1Set.getInstance(seq.getObjectAt(1));
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		// Index 3 comes after version, recipientInfos and digestAlgorithms. A new
		// EncryptedContentInfo is created on each call.
		return new EncryptedContentInfo(ASN1Sequence.getInstance(seq.getObjectAt(3)));
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return bc(seq);
	}
}
