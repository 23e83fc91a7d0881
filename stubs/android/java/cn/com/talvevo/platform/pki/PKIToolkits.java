// Stand-in for the JNI PKI toolkit (cn.com.talvevo.platform.pki.PKIToolkits, native library), which is
// not served by any registry. No native library is present: getInstance fails, so no call below is
// ever reached.
package cn.com.talvevo.platform.pki;

/**
 * The native PKI toolkit. getInstance reports that its native library is not present.
 */
public class PKIToolkits {

	private static final String NO_LIBRARY = "no native PKI toolkit library is present";

	private PKIToolkits() {
	}

	private static IllegalStateException absent() {
		return new IllegalStateException(NO_LIBRARY);
	}

	/** The soft toolkit. */
	public static PKIToolkits getInstance() {
		throw absent();
	}

	/** The toolkit over an SDF device library. */
	public static PKIToolkits getInstance(String libName, String libPath, String configPath) {
		throw new IllegalStateException(NO_LIBRARY + " (SDF " + libName + " at " + libPath + ")");
	}

	public void closeInstance() {
		throw absent();
	}

	public void digest(String alg, byte[] data, HandleResult result) {
		throw absent();
	}

	public void randomNumber(int length, HandleResult result) {
		throw absent();
	}

	public void calculateMAC(String alg, byte[] key, byte[] iv, byte[] data, HandleResult result) {
		throw absent();
	}

	public void generateKeyPair(int type, int keyLength, HandleResult result) {
		throw absent();
	}

	public void findKeyPair(int type, int keyNum, HandleResult result) {
		throw absent();
	}

	public void p1Sign(byte[] key, String dig, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void p1DigestSign(byte[] key, String dig, int flag, byte[] digest, HandleResult result) {
		throw absent();
	}

	public void p1SignByID(byte[] key, byte[] userId, String dig, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void p1InternalKeySignByID(int keyNum, byte[] userId, String dig, int flag, byte[] data,
			HandleResult result) {
		throw absent();
	}

	public void p1Verify(byte[] sign, String dig, byte[] key, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void p1DigestVerify(byte[] sign, String dig, byte[] key, int flag, byte[] digest, HandleResult result) {
		throw absent();
	}

	public void p1VerifyByID(byte[] sign, String dig, byte[] key, byte[] userId, int flag, byte[] data,
			HandleResult result) {
		throw absent();
	}

	public void asymmetricEncryption(byte[] key, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void asymmetricDecryption(byte[] key, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void asymmetricEncryptionParam(byte[] key, int flag, byte[] data, String alg, byte[] param,
			HandleResult result) {
		throw absent();
	}

	public void asymmetricDecryptionParam(byte[] key, int flag, byte[] data, String alg, byte[] param,
			HandleResult result) {
		throw absent();
	}

	public void symmetricalEncryption(String alg, byte[] key, byte[] iv, int flag, byte[] data, HandleResult result) {
		throw absent();
	}

	public void symmetricalDecryption(byte[] data, String alg, int flag, byte[] key, byte[] iv, HandleResult result) {
		throw absent();
	}

	public void symmetricalEncryptionInit(String alg, byte[] key, byte[] iv, int ivLength, HandleResult result) {
		throw absent();
	}

	public void symmetricalEncryptionUpdate(long handle, byte[] data, HandleResult result) {
		throw absent();
	}

	public void symmetricalEncryptionFinal(long handle, HandleResult result) {
		throw absent();
	}

	public void symmetricalDecryptionInit(String alg, byte[] key, byte[] iv, int ivLength, HandleResult result) {
		throw absent();
	}

	public void symmetricalDecryptionUpdate(long handle, byte[] data, HandleResult result) {
		throw absent();
	}

	public void symmetricalDecryptionFinal(long handle, HandleResult result) {
		throw absent();
	}

	public void symmetricalInternalKeyEncryption(int keyNum, String alg, byte[] iv, int flag, byte[] data,
			HandleResult result) {
		throw absent();
	}

	public void symmetricalInternalKeyDecryption(int keyNum, byte[] data, String alg, int flag, byte[] iv,
			HandleResult result) {
		throw absent();
	}

	public void symmetricEncryptImportISK_ECC(String alg, byte[] encKey, int keyNum, byte[] iv, byte[] data,
			HandleResult result) {
		throw absent();
	}

	public void symmetricDecryptImportISK_ECC(String alg, byte[] encKey, int keyNum, byte[] iv, byte[] data,
			HandleResult result) {
		throw absent();
	}

	public void symmetricEncryptWithIPK_ECC(String alg, int keyNum, int keyLength, byte[] iv, byte[] data,
			HandleResult result) {
		throw absent();
	}
}
