/*
 * Holds shared Mechanism constants for the sessions: digests and signatures, symmetric ciphers,
 * key-generation types and CMACs. Each constant is a single mutable instance, so setting a
 * parameter, padding or user id on it changes it for every caller. Mechanism.clone makes the copy
 * to change instead. Mechanism equality looks only at the type string, so a clone still equals its
 * constant.
 */
package cn.com.talvevo.ida.util.pki.cipher;

/**
 * The mechanisms in common use. These are shared objects: clone one before setting a parameter.
 */
public final class Mechanisms {

	/**
	 * Not instantiable; the class holds only constants.
	 */
	private Mechanisms() {
	}

	// digest, signature, SM2
	public static final Mechanism SM3 = new Mechanism("SM3");
	/**
	 * getSignType gives SM3 and getNativeMechanismType gives SM3withSM2; by default the signature
	 * hashes Z of the user id and public key first.
	 */
	public static final Mechanism SM3_SM2 = new Mechanism("SM3withSM2Encryption");
	public static final Mechanism SM3_SM2_HASH = new Mechanism("SM3HashWithSM2Encryption");
	public static final Mechanism SM2_RAW = new Mechanism("SM2_RAW");
	public static final Mechanism MD5_RSA = new Mechanism("MD5withRSAEncryption");
	public static final Mechanism SHA1_RSA = new Mechanism("SHA1withRSAEncryption");
	public static final Mechanism SHA224_RSA = new Mechanism("SHA224withRSAEncryption");
	public static final Mechanism SHA256_RSA = new Mechanism("SHA256withRSAEncryption");
	public static final Mechanism SHA384_RSA = new Mechanism("SHA384withRSAEncryption");
	public static final Mechanism SHA512_RSA = new Mechanism("SHA512withRSAEncryption");
	/**
	 * Also in the signature set, so isSignabled is true; its native name is RSA/ECB/PKCS1Padding.
	 */
	public static final Mechanism RSA_PKCS = new Mechanism("RSA/ECB/PKCS1PADDING");

	// symmetric ciphers
	public static final Mechanism SM4_ECB = new Mechanism("SM4_ECB");
	/**
	 * Native name is SM4/CBC/PKCS7Padding, or SM4/CBC/NoPadding once setPad(false) is called on a
	 * clone; the IV goes in a CBCParam set as param.
	 */
	public static final Mechanism SM4_CBC = new Mechanism("SM4_CBC");
	public static final Mechanism SM4_CTR = new Mechanism("SM4_CTR");
	public static final Mechanism SM4_XTS = new Mechanism("SM4_XTS");
	/**
	 * Named SM1 here but typed SCB2; no rule of getNativeMechanismType matches, so the type string
	 * passes through unchanged.
	 */
	public static final Mechanism SM1_ECB = new Mechanism("SCB2_ECB");
	public static final Mechanism SM1_CBC = new Mechanism("SCB2_CBC");
	public static final Mechanism SF33_ECB = new Mechanism("SF33_ECB");
	public static final Mechanism SF33_CBC = new Mechanism("SF33_CBC");
	public static final Mechanism AES_ECB = new Mechanism("AES/ECB/PKCS7Padding");
	public static final Mechanism AES_CBC = new Mechanism("AES/CBC/PKCS7Padding");
	/**
	 * These already end in NoPadding, so setPad has no effect on their native name.
	 */
	public static final Mechanism AES_ECB_NOPADDING = new Mechanism("AES/ECB/NoPadding");
	public static final Mechanism AES_CBC_NOPADDING = new Mechanism("AES/CBC/NoPadding");
	/**
	 * With setPad(false) the native name becomes AES/CTR/NoPadding.
	 */
	public static final Mechanism AES_CTR = new Mechanism("AES/CTR/PKCS7Padding");
	public static final Mechanism AES_XTS = new Mechanism("AES/XTS/PKCS7Padding");
	public static final Mechanism DES_ECB = new Mechanism("DES/ECB/PKCS7Padding");
	public static final Mechanism DES3_ECB = new Mechanism("DESede/ECB/PKCS7Padding");
	public static final Mechanism DES3_CBC = new Mechanism("DESede/CBC/PKCS7Padding");
	public static final Mechanism DES3_ECB_NOPADDING = new Mechanism("DESede/ECB/NoPadding");
	public static final Mechanism DES3_CBC_NOPADDING = new Mechanism("DESede/CBC/NoPadding");

	// key generation
	public static final Mechanism SM4 = new Mechanism("SM4");
	public static final Mechanism SM1_KEY = new Mechanism("SCB2");
	public static final Mechanism SF33_KEY = new Mechanism("SF33");
	public static final Mechanism AES_KEY = new Mechanism("AES");
	public static final Mechanism DES3_KEY = new Mechanism("DESede");

	// CMAC
	public static final Mechanism CMAC_AES = new Mechanism("AESCMAC");
	/**
	 * isMac is true for each CMAC constant because every type here ends in MAC.
	 */
	public static final Mechanism CMAC_DES3 = new Mechanism("DESEDEMAC");
	public static final Mechanism CMAC_SF33 = new Mechanism("SSF33CMAC");
	public static final Mechanism CMAC_SM1 = new Mechanism("SM1CMAC");
	public static final Mechanism CMAC_SM4 = new Mechanism("SM4CMAC");
}
