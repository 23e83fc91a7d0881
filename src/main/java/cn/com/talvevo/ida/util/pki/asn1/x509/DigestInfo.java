/*
 * Builds a DigestInfo from an algorithm and digest bytes by delegating to the Bouncy Castle class;
 * toBC returns that object directly.
 */
package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }
 */
public class DigestInfo extends ASN1Encodable {

	private final org.bouncycastle.asn1.x509.DigestInfo info;

	public DigestInfo(AlgorithmIdentifier algId, byte[] digest) {
		// The package AlgorithmIdentifier is turned into its library form through bc and then
		// getInstance.
		info = new org.bouncycastle.asn1.x509.DigestInfo(
				org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(bc(algId)), digest);
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return info;
	}
}
