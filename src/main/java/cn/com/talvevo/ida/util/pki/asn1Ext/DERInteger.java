/*
 * An INTEGER node made from an int or a BigInteger, or from a parsed primitive through the
 * package-private constructor that wrapBC uses.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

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
}
