package cn.com.talvevo.ida.util.pki.asn1Ext.x9;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

/**
 * The domain parameters of a named elliptic curve, as BouncyCastle curve and point objects.
 */
public class X9ECParameters {

	private final org.bouncycastle.asn1.x9.X9ECParameters params;

	public X9ECParameters(org.bouncycastle.asn1.x9.X9ECParameters params) {
		this.params = params;
	}

	public ECCurve getCurve() {
		return params.getCurve();
	}

	public ECPoint getG() {
		return params.getG();
	}

	public BigInteger getN() {
		return params.getN();
	}

	public BigInteger getH() {
		return params.getH();
	}
}
