/*
 * A BOOLEAN node; isTrue reads the value from the held BouncyCastle boolean, whether built here or
 * parsed.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A BOOLEAN.
 */
public class DERBoolean extends DERObject {

	public DERBoolean(boolean value) {
		super(ASN1Boolean.getInstance(value));
	}

	DERBoolean(ASN1Primitive p) {
		super(p);
	}

	public boolean isTrue() {
		return ((ASN1Boolean) bc).isTrue();
	}
}
