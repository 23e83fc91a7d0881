/*
 * Base of the value nodes: each holds one BouncyCastle primitive in bc and returns it as its
 * BouncyCastle form, so the inherited encoding, equality and hashing all work on that primitive.
 * wrapBC is the one mapping from BouncyCastle objects to node classes, reached through wrap, the
 * stream reader and the getInstance factories.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1UTF8String;

/**
 * An ASN.1 value node: holds the BouncyCastle primitive it stands for. Parse results are mapped to
 * the node classes of this package by wrapBC (any other universal type becomes a plain DERObject).
 */
public abstract class DERObject extends ASN1Encodable {

	/**
	 * Package-visible so subclasses can cast it to their BouncyCastle type and the appendable
	 * sequence can replace it with a new sequence after each add.
	 */
	ASN1Primitive bc;

	DERObject(ASN1Primitive bc) {
		this.bc = bc;
	}

	protected ASN1Primitive toBC() {
		return bc;
	}

	public DERObject getDERObject() {
		return this;
	}

	public String toString() {
		return toBC().toString();
	}

	/**
	 * BERSequence must be tested before ASN1Sequence, which it extends, or a BER sequence would
	 * come back as a plain DERSequence.
	 */
	static DERObject wrapBC(org.bouncycastle.asn1.ASN1Encodable e) {
		if (e == null) {
			return null;
		}
		// Classifying the primitive form means a BouncyCastle structure object is handled as the
		// SEQUENCE or other primitive it encodes to.
		ASN1Primitive p = e.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.BERSequence) {
			return new BERSequence(p);
		}
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new DERSequence(p);
		}
		if (p instanceof org.bouncycastle.asn1.ASN1Set) {
			return new DERSet(p);
		}
		if (p instanceof org.bouncycastle.asn1.ASN1TaggedObject) {
			return new DERTaggedObject(p);
		}
		if (p instanceof ASN1OctetString) {
			return new DEROctetString(p);
		}
		if (p instanceof ASN1BitString) {
			return new DERBitString(p);
		}
		if (p instanceof ASN1Integer) {
			return new DERInteger(p);
		}
		if (p instanceof ASN1ObjectIdentifier) {
			return new DERObjectIdentifier(p);
		}
		if (p instanceof ASN1Boolean) {
			return new DERBoolean(p);
		}
		if (p instanceof ASN1Null) {
			return new DERNull(p);
		}
		if (p instanceof ASN1PrintableString) {
			return new DERPrintableString(p);
		}
		if (p instanceof ASN1IA5String) {
			return new DERIA5String(p);
		}
		if (p instanceof ASN1UTF8String) {
			return new DERUTF8String(p);
		}
		if (p instanceof ASN1UTCTime) {
			return new DERUTCTime(p);
		}
		if (p instanceof ASN1GeneralizedTime) {
			return new DERGeneralizedTime(p);
		}
		return new Other(p);
	}

	/** Any other universal type (BMPString, TeletexString, ENUMERATED, ...), kept as parsed. */
	private static final class Other extends DERObject {
		Other(ASN1Primitive p) {
			super(p);
		}
	}
}
