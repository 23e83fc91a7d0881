package cn.com.talvevo.ida.util.pki.cipher.softsm;

/**
 * SM3 (GB/T 32905), BouncyCastle's digest with the library's BlockUpdate name.
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

	public SM3Digest() {
	}

	/** A copy of t's running state. */
	public SM3Digest(SM3Digest t) {
		super(t);
	}

	public void BlockUpdate(byte[] in, int off, int len) {
		update(in, off, len);
	}
}
