package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ECParameters;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;

/**
 * Looks up named elliptic curves (secp256r1, secp256k1, secp384r1, ..., also the other names
 * BouncyCastle knows, such as sm2p256v1).
 */
public class SECNamedCurves {

	/** @return the curve parameters, or null for an unknown name */
	public static X9ECParameters getByName(String name) {
		org.bouncycastle.asn1.x9.X9ECParameters params = ECNamedCurveTable.getByName(name);
		return params == null ? null : new X9ECParameters(params);
	}
}
