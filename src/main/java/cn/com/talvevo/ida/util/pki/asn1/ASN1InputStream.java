package cn.com.talvevo.ida.util.pki.asn1;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BER/DER encoded objects one after the other; null at the end of the stream.
 */
public class ASN1InputStream extends FilterInputStream {

	private final org.bouncycastle.asn1.ASN1InputStream parser;

	public ASN1InputStream(InputStream is) {
		super(is);
		this.parser = new org.bouncycastle.asn1.ASN1InputStream(is);
	}

	public ASN1InputStream(byte[] data) {
		this(new java.io.ByteArrayInputStream(data));
	}

	/**
	 * @throws IOException if the data is not a valid encoding
	 */
	public DERObject readObject() throws IOException {
		try {
			return DERObject.wrapBC(parser.readObject());
		} catch (RuntimeException e) {
			throw new IOException("malformed ASN.1 data: " + e.getMessage(), e);
		}
	}
}
