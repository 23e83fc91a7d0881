/*
 * Declares the operations of a crypto device session, each reporting failure as PKIException.
 * Every call takes a Mechanism naming the algorithm and, where needed, a JKey. One-shot calls take
 * a byte array or a stream. The multi-part calls return a JHandle from their Init method, and that
 * handle must be passed to each Update and then to Final, because it carries the running state.
 * Callers that set parameters on a shared Mechanisms constant should pass a clone.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.cipher.param.EnvkeyParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A session of a crypto device (soft library, card, SDF, cloud), opened through JCrypto: digest,
 * MAC, sign/verify, encrypt/decrypt (one-shot, streams and Init/Update/Final), key generation and
 * SM2 key wrapping.
 */
public interface Session {

	byte[] digest(Mechanism mechanism, byte[] sourceData) throws PKIException;

	byte[] digest(Mechanism mechanism, InputStream sourceData) throws PKIException;

	/**
	 * The returned handle carries the digest state through DigestUpdate calls to DigestFinal.
	 */
	JHandle DigestInit(Mechanism mechanism) throws PKIException;

	void DigestUpdate(JHandle handle, byte[] sourceData) throws PKIException;

	byte[] DigestFinal(JHandle handle) throws PKIException;

	byte[] mac(Mechanism mechanism, JKey key, byte[] sourceData) throws PKIException;

	byte[] mac(Mechanism mechanism, JKey key, InputStream sourceData) throws PKIException;

	boolean verifyMac(Mechanism mechanism, JKey key, byte[] sourceData, byte[] macData) throws PKIException;

	boolean verifyMac(Mechanism mechanism, JKey key, InputStream sourceData, byte[] macData) throws PKIException;

	byte[] sign(Mechanism mechanism, JKey prvKey, byte[] sourceData) throws PKIException;

	byte[] sign(Mechanism mechanism, JKey prvKey, InputStream sourceData) throws PKIException;

	boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

	boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream sourceData, byte[] signData) throws PKIException;

	JHandle SignInit(Mechanism mechanism, JKey prvKey) throws PKIException;

	void SignUpdate(JHandle handle, byte[] sourceData) throws PKIException;

	/**
	 * Only the handle is given, so mechanism and key must already be in the handle from SignInit.
	 */
	byte[] SignFinal(JHandle handle) throws PKIException;

	/** An SM2 signature is made again until its DER encoding is signDataLen (70..72) long. */
	byte[] SignFinal(JHandle handle, int signDataLen) throws PKIException;

	JHandle VerifyInit(Mechanism mechanism, JKey key) throws PKIException;

	void VerifyUpdate(JHandle handle, byte[] sourceData) throws PKIException;

	/**
	 * The signature is supplied only here; the update calls feed just the data.
	 */
	boolean VerifyFinal(JHandle handle, byte[] signData) throws PKIException;

	/** RSA: signs a given hash as a PKCS#1 DigestInfo. */
	byte[] signHash(Mechanism mechanism, JKey prvKey, byte[] digest) throws PKIException;

	/**
	 * Counterpart of signHash: checks signedData against a hash the caller already computed.
	 */
	boolean verifySignHash(Mechanism mechanism, JKey pubKey, byte[] digest, byte[] signedData) throws PKIException;

	byte[] encrypt(Mechanism mechanism, JKey enKey, byte[] sourceData) throws PKIException;

	byte[] encrypt(Mechanism mechanism, JKey enKey, InputStream sourceData) throws PKIException;

	/**
	 * Stream-to-stream form writes the result to out and returns a long count rather than the
	 * data.
	 */
	long encrypt(Mechanism mechanism, JKey enKey, InputStream sourceData, OutputStream out) throws PKIException;

	byte[] decrypt(Mechanism mechanism, JKey deKey, byte[] encryptedData) throws PKIException;

	byte[] decrypt(Mechanism mechanism, JKey deKey, InputStream encryptedData) throws PKIException;

	long decrypt(Mechanism mechanism, JKey deKey, InputStream encryptedData, OutputStream out) throws PKIException;

	JHandle encryptInit(Mechanism mechanism, JKey enKey) throws PKIException;

	/**
	 * The mechanism is passed again besides the handle on each update and final call.
	 */
	byte[] encryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	/**
	 * The final call also takes data, so the last piece may go here instead of to a separate
	 * update.
	 */
	byte[] encryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	JHandle decryptInit(Mechanism mechanism, JKey deKey) throws PKIException;

	byte[] decryptUpdate(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	byte[] decryptFinal(JHandle handle, Mechanism mechanism, byte[] sourceData) throws PKIException;

	JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException;

	/**
	 * The pair types are those for which Mechanism.isGenerateKeyPairabled is true, including named
	 * EC curves.
	 */
	JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

	/**
	 * Returns a device-made pair in enveloped form for pubKey, with prvid and pubid passed through
	 * to the device.
	 */
	EnvkeyParam generateKeyPair_ex(JKey pubKey, Mechanism mechanism, int keyLength, String prvid, String pubid)
			throws PKIException;

	boolean updateKeyPair(Mechanism mechanism, JKey pubKey, JKey prvKey, int hardPos) throws PKIException;

	boolean DestroyKeyPair(Mechanism mechanism) throws PKIException;

	/**
	 * A PBEParam set as the mechanism's param carries the salt and iteration count.
	 */
	JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException;

	byte[] generateRandom(Mechanism mechanism, int length) throws PKIException;

	JKey deriveKey(JKey sourceKey, Mechanism mechanism, int keyLength) throws PKIException;

	/** Encrypts data under sysKey (made when null) and sysKey under pubKey: [encrypted data, encrypted key]. */
	List<byte[]> WrapKeyEnc(JKey pubKey, JKey sysKey, Mechanism pubEncMech, Mechanism sysEncMech, byte[] data)
			throws PKIException;

	/** The SM2 private key enveloped for pubKey. */
	byte[] WrapPriKey(JKey pubKey, JKey sysKey, Mechanism pubEncMech, Mechanism sysEncMech, JKey priKey)
			throws PKIException;

	byte[] WrapPriKey(JKey pubKey, JKey sysKey, Mechanism pubEncMech, Mechanism sysEncMech, JKey priKey,
			JKey encPubKey) throws PKIException;

	/** The SM2 private key out of an envelope made for prvKey. */
	JKey decryptPrvEnv(JKey prvKey, byte[] envKeyData) throws PKIException;

	byte[] exportSymmetricKey(JKey symmKey, JKey aysmmPubKey) throws PKIException;

	/**
	 * Certificate objects are stored and looked up by keyId; create and destroy report success as
	 * a boolean.
	 */
	boolean createCertObject(byte[] dn, byte[] certData, byte[] keyId) throws PKIException;

	boolean destroyCertObject(byte[] dn, byte[] keyId) throws PKIException;

	byte[] getCertObject(byte[] keyId) throws PKIException;

	String getCfgTagName() throws PKIException;

	/**
	 * setCfgTag and getCfgTag exchange the session's PKIToolConfig.
	 */
	void setCfgTag(PKIToolConfig cfg) throws PKIException;

	PKIToolConfig getCfgTag() throws PKIException;
}
