/*
 * Wraps a BouncyCastle OBJECT IDENTIFIER as this package's node: the public constructor builds one
 * from a dotted string, the package-private one wraps an already parsed primitive.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An OBJECT IDENTIFIER, e.g. "1.2.840.10045.2.1".
 */
public class DERObjectIdentifier extends DERObject {

	public DERObjectIdentifier(String identifier) {
		super(new ASN1ObjectIdentifier(identifier));
	}

	DERObjectIdentifier(ASN1Primitive p) {
		super(p);
	}

	/** The dotted form. */
	public String getId() {
		return ((ASN1ObjectIdentifier) bc).getId();
	}

	public String toString() {
		// Printing an identifier shows its dotted form.
		return getId();
	}
}
