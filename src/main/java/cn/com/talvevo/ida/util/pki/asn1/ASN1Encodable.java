package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;

/**
 * Base of the ASN.1 nodes and structures of this library. Each one stands for an object of the
 * current BouncyCastle ASN.1 package (toBC()), which does the encoding; parsed BouncyCastle
 * objects come back as this library's nodes through wrap(). Encodings are definite-length and keep
 * the element order held (sets built here are sorted when built, parsed sets keep their order).
 */
public abstract class ASN1Encodable implements DEREncodable {

	/** The BouncyCastle object this one stands for. */
	protected abstract org.bouncycastle.asn1.ASN1Encodable toBC();

	public DERObject getDERObject() {
		return wrap(toBC());
	}

	/**
	 * @return the DER encoding, or null if it cannot be made
	 */
	public byte[] getDEREncoded() {
		try {
			return encoded(this);
		} catch (IOException e) {
			return null;
		}
	}

	public int hashCode() {
		return toBC().toASN1Primitive().hashCode();
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof DEREncodable)) {
			return false;
		}
		return toBC().toASN1Primitive().equals(bc((DEREncodable) o).toASN1Primitive());
	}

	/** BouncyCastle form of any encodable; null stays null. */
	protected static org.bouncycastle.asn1.ASN1Encodable bc(DEREncodable e) {
		if (e == null) {
			return null;
		}
		if (e instanceof ASN1Encodable) {
			return ((ASN1Encodable) e).toBC();
		}
		return e.getDERObject().toBC();
	}

	/** This library's node for a BouncyCastle object; null stays null. */
	protected static DERObject wrap(org.bouncycastle.asn1.ASN1Encodable e) {
		return DERObject.wrapBC(e);
	}

	/** Definite-length encoding of an encodable. */
	protected static byte[] encoded(DEREncodable e) throws IOException {
		return bc(e).toASN1Primitive().getEncoded(ASN1Encoding.DL);
	}

	/** The ASN.1 object form of a factory argument, or null when it has none. */
	static DERObject derObject(Object obj) {
		return obj instanceof DEREncodable ? ((DEREncodable) obj).getDERObject() : null;
	}

	static IllegalArgumentException badObject(Object obj) {
		return new IllegalArgumentException("unknown object in factory: "
				+ (obj == null ? "null" : obj.getClass().getName()));
	}
}
