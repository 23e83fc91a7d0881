package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

import java.util.Enumeration;

/**
 * An ASN.1 SET; its elements come back as this library's nodes.
 */
public abstract class ASN1Set extends DERObject {

	ASN1Set(ASN1Primitive p) {
		super(p);
	}

	private org.bouncycastle.asn1.ASN1Set set() {
		return (org.bouncycastle.asn1.ASN1Set) toBC();
	}

	public DEREncodable getObjectAt(int index) {
		return wrap(set().getObjectAt(index));
	}

	public Enumeration getObjects() {
		return new DERSequence(new org.bouncycastle.asn1.DLSequence(set().toArray())).getObjects();
	}

	public int size() {
		return set().size();
	}

	public static ASN1Set getInstance(Object obj) {
		if (obj == null || obj instanceof ASN1Set) {
			return (ASN1Set) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof ASN1Set) {
			return (ASN1Set) o;
		}
		throw badObject(obj);
	}

	/**
	 * @param explicit false when the tag replaces the SET tag (IMPLICIT)
	 */
	public static ASN1Set getInstance(ASN1TaggedObject obj, boolean explicit) {
		return (ASN1Set) wrap(org.bouncycastle.asn1.ASN1Set.getInstance(obj.tagged(), explicit));
	}
}
