/*
 * Exposes a BouncyCastle SEQUENCE through this package's nodes: each element read is passed
 * through wrap, so callers only see library types. The getInstance factories accept a node, any
 * encodable whose object form is a sequence, or a tagged object to re-read; any other input raises
 * IllegalArgumentException.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

import java.util.Enumeration;

/**
 * An ASN.1 SEQUENCE; its elements come back as this library's nodes.
 */
public abstract class ASN1Sequence extends DERObject {

	ASN1Sequence(ASN1Primitive p) {
		super(p);
	}

	private org.bouncycastle.asn1.ASN1Sequence seq() {
		return (org.bouncycastle.asn1.ASN1Sequence) toBC();
	}

	public DEREncodable getObjectAt(int index) {
		return wrap(seq().getObjectAt(index));
	}

	/**
	 * Elements are wrapped one at a time as nextElement is called, so each call builds a new node
	 * over the same BouncyCastle element.
	 */
	public Enumeration getObjects() {
		final Enumeration e = seq().getObjects();
		return new Enumeration() {
			public boolean hasMoreElements() {
				return e.hasMoreElements();
			}

			public Object nextElement() {
				return wrap((org.bouncycastle.asn1.ASN1Encodable) e.nextElement());
			}
		};
	}

	public int size() {
		return seq().size();
	}

	public static ASN1Sequence getInstance(Object obj) {
		if (obj == null || obj instanceof ASN1Sequence) {
			return (ASN1Sequence) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof ASN1Sequence) {
			return (ASN1Sequence) o;
		}
		throw badObject(obj);
	}

	public static ASN1Sequence getInstance(ASN1TaggedObject obj, boolean explicit) {
		return (ASN1Sequence) wrap(org.bouncycastle.asn1.ASN1Sequence.getInstance(obj.tagged(), explicit));
	}
}
