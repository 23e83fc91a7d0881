/*
 * Pairs each supported signature scheme with its key algorithm, digest and signature mechanism
 * names, read back through plain getters. The RSA constant uses SHA256 and the SM2 constant uses
 * SM3.
 */
package cn.com.talvevo.mctk.auth.constant;

/**
 * Signature mechanisms for gateway and IAM login: key algorithm, digest and signature names.
 */
public enum PNXClientSignMechanism {
	SHA256_RSA("RSA", "SHA256", "SHA256withRSAEncryption"),
	SM3_SM2("SM2", "SM3", "SM3withSM2Encryption");

	/**
	 * Key algorithm name, such as RSA or SM2.
	 */
	private String encrptyMechanism;
	private String digestMechanism;
	private String signMechanism;

	private PNXClientSignMechanism(String encrptyMechanism, String digestMechanism, String signMechanism) {
		this.encrptyMechanism = encrptyMechanism;
		this.digestMechanism = digestMechanism;
		this.signMechanism = signMechanism;
	}

	public String getEncrptyMechanism() {
		return encrptyMechanism;
	}

	public String getDigestMechanism() {
		return digestMechanism;
	}

	public String getSignMechanism() {
		return signMechanism;
	}
}
