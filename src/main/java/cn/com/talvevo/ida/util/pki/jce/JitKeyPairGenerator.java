package cn.com.talvevo.ida.util.pki.jce;

import java.security.KeyPairGenerator;
import java.security.GeneralSecurityException;

/**
 * Gets a key pair generator from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitKeyPairGenerator {

	private JitKeyPairGenerator() {
	}

	public static KeyPairGenerator getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return KeyPairGenerator.getInstance(algorithm);
		}
		return KeyPairGenerator.getInstance(algorithm, provider);
	}
}
