package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.crypto.engines.SM4Engine;

/**
 * The state of one SM4 operation: the keyed engine and direction, the PKCS#7 padding switch and,
 * in CBC mode, the chaining value carried from one call to the next.
 */
public class Sm4_Context {

	/** Pad on encryption and remove the padding on decryption (PKCS#7). */
	public boolean isPadding = true;

	SM4Engine engine;

	boolean encrypt;

	byte[] chain;
}
