package cn.com.talvevo.ida.util.pki.asn1Ext.pkcs;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;

import java.io.IOException;

/**
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING (the encoded key structure), attributes [0] IMPLICIT OPTIONAL } (PKCS#8)
 */
public class PrivateKeyInfo extends ASN1Encodable {

	private final org.bouncycastle.asn1.pkcs.PrivateKeyInfo info;

	public PrivateKeyInfo(ASN1Sequence seq) {
		info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(bc(seq));
	}

	/** @param privateKey the key structure, written as the OCTET STRING's contents */
	public PrivateKeyInfo(AlgorithmIdentifier algId, DERObject privateKey) {
		try {
			info = new org.bouncycastle.asn1.pkcs.PrivateKeyInfo(
					org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(bc(algId)), bc(privateKey));
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot encode private key: " + e.getMessage(), e);
		}
	}

	public AlgorithmIdentifier getAlgorithmId() {
		return AlgorithmIdentifier.getInstance(wrap(info.getPrivateKeyAlgorithm()));
	}

	/** The key structure parsed from the OCTET STRING. */
	public DERObject getPrivateKey() {
		try {
			return wrap(info.parsePrivateKey());
		} catch (IOException e) {
			throw new IllegalStateException("unable to parse private key: " + e.getMessage(), e);
		}
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return info;
	}
}
