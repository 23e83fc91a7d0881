/*
 * Base of all value nodes. Each node holds one BouncyCastle primitive, returns it for encoding and
 * compares by it. wrapBC is the factory that turns a parsed or built BouncyCastle object into the
 * matching node class.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 value node holding the BouncyCastle primitive it stands for.
 */
public abstract class DERObject extends ASN1Encodable {

	final ASN1Primitive bc;

	DERObject(ASN1Primitive bc) {
		this.bc = bc;
	}

	protected ASN1Primitive toBC() {
		return bc;
	}

	public DERObject getDERObject() {
		return this;
	}

	public boolean equals(Object o) {
		return o instanceof DERObject && bc.equals(((DERObject) o).bc);
	}

	public int hashCode() {
		return bc.hashCode();
	}

	static DERObject wrapBC(org.bouncycastle.asn1.ASN1Encodable e) {
		if (e == null) {
			return null;
		}
		// The node type is chosen from the primitive, so a structure object such as an
		// AlgorithmIdentifier comes back as a DERSequence. Any type not listed here becomes Other,
		// so callers still get a node.
		ASN1Primitive p = e.toASN1Primitive();
		if (p instanceof org.bouncycastle.asn1.ASN1Sequence) {
			return new DERSequence(p);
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
		return new Other(p);
	}

	/** Any other type (NULL, SET, strings, ...), kept as parsed. */
	private static final class Other extends DERObject {
		Other(ASN1Primitive p) {
			super(p);
		}
	}
}
