package cn.com.talvevo.ida.util.pki.jce;

import java.security.MessageDigest;
import java.security.GeneralSecurityException;

/**
 * Gets a message digest from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitMessageDigest {

	private JitMessageDigest() {
	}

	public static MessageDigest getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return MessageDigest.getInstance(algorithm);
		}
		return MessageDigest.getInstance(algorithm, provider);
	}
}
