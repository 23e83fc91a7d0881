/*
 * A BIT STRING node over a BouncyCastle bit string; one built from bytes has no unused bits, while
 * a parsed one keeps the count it was read with.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A BIT STRING.
 */
public class DERBitString extends DERObject {

	public DERBitString(byte[] data) {
		super(new org.bouncycastle.asn1.DERBitString(data));
	}

	DERBitString(ASN1Primitive p) {
		super(p);
	}

	/** The data bytes; unused bits of the last byte read as zero. */
	public byte[] getBytes() {
		return ((ASN1BitString) bc).getBytes();
	}

	/**
	 * Returns null for null and the same object for a node; other encodables are converted through
	 * their object form, and anything else throws.
	 */
	public static DERBitString getInstance(Object obj) {
		if (obj == null || obj instanceof DERBitString) {
			return (DERBitString) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof DERBitString) {
			return (DERBitString) o;
		}
		throw badObject(obj);
	}

	public static DERBitString getInstance(ASN1TaggedObject obj, boolean explicit) {
		return (DERBitString) wrap(ASN1BitString.getInstance(obj.tagged(), explicit));
	}
}
