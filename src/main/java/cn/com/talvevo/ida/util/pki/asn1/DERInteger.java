/*
 * An INTEGER node built from an int or a BigInteger; getValue always returns a BigInteger, so
 * values beyond the range of int or long are kept whole.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

import java.math.BigInteger;

/**
 * An INTEGER.
 */
public class DERInteger extends DERObject {

	public DERInteger(int value) {
		super(new ASN1Integer(value));
	}

	public DERInteger(BigInteger value) {
		super(new ASN1Integer(value));
	}

	DERInteger(ASN1Primitive p) {
		super(p);
	}

	public BigInteger getValue() {
		return ((ASN1Integer) bc).getValue();
	}

	public static DERInteger getInstance(Object obj) {
		if (obj == null || obj instanceof DERInteger) {
			return (DERInteger) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof DERInteger) {
			return (DERInteger) o;
		}
		throw badObject(obj);
	}

	/**
	 * Re-reads the tag's contents as an INTEGER, treating the tag as EXPLICIT or IMPLICIT as the
	 * flag says.
	 */
	public static DERInteger getInstance(ASN1TaggedObject obj, boolean explicit) {
		return (DERInteger) wrap(ASN1Integer.getInstance(obj.tagged(), explicit));
	}
}
