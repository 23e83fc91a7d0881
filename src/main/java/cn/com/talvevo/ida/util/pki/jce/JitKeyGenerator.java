package cn.com.talvevo.ida.util.pki.jce;

import javax.crypto.KeyGenerator;
import java.security.GeneralSecurityException;

/**
 * Gets a key generator from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitKeyGenerator {

	private JitKeyGenerator() {
	}

	public static KeyGenerator getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return KeyGenerator.getInstance(algorithm);
		}
		return KeyGenerator.getInstance(algorithm, provider);
	}
}
