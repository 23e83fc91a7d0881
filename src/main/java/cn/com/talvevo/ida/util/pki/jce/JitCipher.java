package cn.com.talvevo.ida.util.pki.jce;

import javax.crypto.Cipher;
import java.security.GeneralSecurityException;

/**
 * Gets a cipher from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitCipher {

	private JitCipher() {
	}

	public static Cipher getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return Cipher.getInstance(algorithm);
		}
		return Cipher.getInstance(algorithm, provider);
	}
}
