/*
 * An OBJECT IDENTIFIER node built from, and read back as, dotted text; getInstance unwraps nodes
 * or encodables and rejects other input.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An OBJECT IDENTIFIER, e.g. "1.2.840.113549.1.1.1".
 */
public class DERObjectIdentifier extends DERObject {

	/**
	 * The dotted text is handed to BouncyCastle's identifier constructor, which checks it when the
	 * node is built.
	 */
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

	public static DERObjectIdentifier getInstance(Object obj) {
		if (obj == null || obj instanceof DERObjectIdentifier) {
			return (DERObjectIdentifier) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof DERObjectIdentifier) {
			return (DERObjectIdentifier) o;
		}
		throw badObject(obj);
	}
}
