package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * Salt and iteration count of a password-based (PBE) mechanism.
 */
public class PBEParam {

	private final byte[] salt;

	private final int iterations;

	public PBEParam(byte[] salt, int iterations) {
		this.salt = salt;
		this.iterations = iterations;
	}

	public byte[] getSalt() {
		return salt;
	}

	public int getIterations() {
		return iterations;
	}
}
