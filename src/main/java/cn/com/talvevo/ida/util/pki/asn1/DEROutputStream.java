package cn.com.talvevo.ida.util.pki.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the DER encoding of objects to a stream.
 */
public class DEROutputStream extends FilterOutputStream {

	public DEROutputStream(OutputStream os) {
		super(os);
	}

	public void writeObject(DEREncodable obj) throws IOException {
		out.write(ASN1Encodable.encoded(obj));
	}
}
