/*
 * A PrintableString node whose accessors all read the held BouncyCastle string; toString returns
 * just the text, not a tagged debug form.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1PrintableString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A PrintableString.
 */
public class DERPrintableString extends DERObject {

	public DERPrintableString(String string) {
		super(new org.bouncycastle.asn1.DERPrintableString(string));
	}

	DERPrintableString(ASN1Primitive p) {
		super(p);
	}

	public String getString() {
		return ((ASN1PrintableString) bc).getString();
	}

	public byte[] getOctets() {
		return ((ASN1PrintableString) bc).getOctets();
	}

	public String toString() {
		return getString();
	}
}
