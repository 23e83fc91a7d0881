/*
 * An OCTET STRING node, plus a helper that parses one encoded object from bytes.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

import java.io.IOException;

/**
 * An OCTET STRING.
 */
public class DEROctetString extends ASN1OctetString {

	public DEROctetString(byte[] octets) {
		super(new org.bouncycastle.asn1.DEROctetString(octets));
	}

	DEROctetString(ASN1Primitive p) {
		super(p);
	}

	public static ASN1OctetString getInstance(Object obj) {
		if (obj == null || obj instanceof ASN1OctetString) {
			return (ASN1OctetString) obj;
		}
		throw new IllegalArgumentException("unknown object in getInstance: " + obj.getClass().getName());
	}

	/** Parses one encoded object. */
	public static DERObject fromByteArray(byte[] data) throws IOException {
		// Reads only the first object and ignores trailing bytes. An empty array gives null,
		// because readObject returns null at the end of the stream.
		ASN1InputStream in = new ASN1InputStream(data);
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
