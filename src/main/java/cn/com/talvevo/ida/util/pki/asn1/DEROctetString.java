/*
 * An OCTET STRING node holding raw bytes, either given directly or taken as the definite-length
 * encoding of another encodable, which nests one structure inside an octet string.
 */
package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

/**
 * An OCTET STRING (a parsed constructed one holds its joined contents).
 */
public class DEROctetString extends DERObject {

	public DEROctetString(byte[] octets) {
		super(new org.bouncycastle.asn1.DEROctetString(octets));
	}

	/** The octets are the DER encoding of obj. */
	public DEROctetString(DEREncodable obj) {
		this(encodedOf(obj));
	}

	DEROctetString(ASN1Primitive p) {
		super(p);
	}

	/**
	 * A static helper because the encoding must happen inside the this(...) call; the IOException
	 * becomes an IllegalArgumentException that keeps the cause.
	 */
	private static byte[] encodedOf(DEREncodable obj) {
		try {
			return encoded(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot encode object: " + e.getMessage(), e);
		}
	}

	public byte[] getOctets() {
		return ((ASN1OctetString) bc).getOctets();
	}

	public static DEROctetString getInstance(Object obj) {
		if (obj == null || obj instanceof DEROctetString) {
			return (DEROctetString) obj;
		}
		DERObject o = derObject(obj);
		if (o instanceof DEROctetString) {
			return (DEROctetString) o;
		}
		throw badObject(obj);
	}

	public static DEROctetString getInstance(ASN1TaggedObject obj, boolean explicit) {
		return (DEROctetString) wrap(ASN1OctetString.getInstance(obj.tagged(), explicit));
	}
}
