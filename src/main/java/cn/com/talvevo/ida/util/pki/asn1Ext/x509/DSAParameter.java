/*
 * Keeps DSA domain parameters p, q and g in a BouncyCastle DSAParameter. It is built either from
 * the three integers or from a sequence that goes through bc and BouncyCastle's getInstance. The
 * getters read from that object, and toBC gives it to the ASN1Encodable base.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.x509;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;

import java.math.BigInteger;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
 */
public class DSAParameter extends ASN1Encodable {

	private final org.bouncycastle.asn1.x509.DSAParameter params;

	public DSAParameter(BigInteger p, BigInteger q, BigInteger g) {
		params = new org.bouncycastle.asn1.x509.DSAParameter(p, q, g);
	}

	public DSAParameter(ASN1Sequence seq) {
		params = org.bouncycastle.asn1.x509.DSAParameter.getInstance(bc(seq));
	}

	public BigInteger getP() {
		return params.getP();
	}

	public BigInteger getQ() {
		return params.getQ();
	}

	public BigInteger getG() {
		return params.getG();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		// Returns the wrapped object itself, so encoding uses BouncyCastle's form of the
		// parameters.
		return params;
	}
}
