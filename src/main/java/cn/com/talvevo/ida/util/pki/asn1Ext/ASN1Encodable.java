package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Encoding;

import java.io.IOException;

/**
 * Base of the ASN.1 nodes and structures of this package (the key-format parsers' copy of the
 * ASN.1 layer). Each one stands for an object of the current BouncyCastle ASN.1 package
 * (toBC()), which does the encoding; parsed objects come back as this package's nodes.
 */
public abstract class ASN1Encodable {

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
			return toBC().toASN1Primitive().getEncoded(ASN1Encoding.DL);
		} catch (IOException e) {
			return null;
		}
	}

	/** BouncyCastle form; null stays null. */
	protected static org.bouncycastle.asn1.ASN1Encodable bc(ASN1Encodable e) {
		return e == null ? null : e.toBC();
	}

	/** This package's node for a BouncyCastle object; null stays null. */
	protected static DERObject wrap(org.bouncycastle.asn1.ASN1Encodable e) {
		return DERObject.wrapBC(e);
	}
}
