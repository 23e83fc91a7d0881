/*
 * Views a BouncyCastle SEQUENCE through this package's nodes. Each element read by index or by
 * enumeration is wrapped at that moment by DERObject.wrapBC, so repeated reads return new but
 * equal wrappers.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

import java.util.Enumeration;

/**
 * An ASN.1 SEQUENCE; its elements come back as this package's nodes.
 */
public abstract class ASN1Sequence extends DERObject {

	ASN1Sequence(ASN1Primitive p) {
		super(p);
	}

	private org.bouncycastle.asn1.ASN1Sequence seq() {
		return (org.bouncycastle.asn1.ASN1Sequence) bc;
	}

	public DERObject getObjectAt(int index) {
		return wrap(seq().getObjectAt(index));
	}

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
		// Any other ASN1Encodable, such as a structure class, is accepted if its DER object is a
		// sequence. Anything else, including a byte array, throws.
		if (obj instanceof ASN1Encodable && ((ASN1Encodable) obj).getDERObject() instanceof ASN1Sequence) {
			return (ASN1Sequence) ((ASN1Encodable) obj).getDERObject();
		}
		throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
	}
}
