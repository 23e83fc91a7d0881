/*
 * Wraps BouncyCastle's SEC 1 ECPrivateKey structure, either built from a private scalar or parsed
 * from a sequence. getKey returns the scalar, and encoding uses the BouncyCastle structure itself.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;

import java.math.BigInteger;

/**
 * ECPrivateKey ::= SEQUENCE { version INTEGER (1), privateKey OCTET STRING,
 * parameters [0] OPTIONAL, publicKey [1] OPTIONAL } (SEC 1)
 */
public class ECPrivateKeyStructure extends ASN1Encodable {

	private final org.bouncycastle.asn1.sec.ECPrivateKeyStructure key;

	/**
	 * Only the version and the key octets are set, so no curve parameters or public key are
	 * written.
	 */
	public ECPrivateKeyStructure(BigInteger key) {
		this.key = new org.bouncycastle.asn1.sec.ECPrivateKeyStructure(key);
	}

	public ECPrivateKeyStructure(ASN1Sequence seq) {
		this.key = new org.bouncycastle.asn1.sec.ECPrivateKeyStructure((org.bouncycastle.asn1.ASN1Sequence) bc(seq));
	}

	public BigInteger getKey() {
		return key.getKey();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return key;
	}
}
