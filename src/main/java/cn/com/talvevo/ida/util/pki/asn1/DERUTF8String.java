/*
 * A UTF8String node whose getString and toString both return the text held by the BouncyCastle
 * string, whether built here or parsed.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A UTF8String.
 */
public class DERUTF8String extends DERObject {

	public DERUTF8String(String string) {
		super(new org.bouncycastle.asn1.DERUTF8String(string));
	}

	DERUTF8String(ASN1Primitive p) {
		super(p);
	}

	public String getString() {
		return ((ASN1UTF8String) bc).getString();
	}

	public String toString() {
		return getString();
	}
}
