package cn.com.talvevo.ida.util.pki.jce;

import java.security.Signature;
import java.security.GeneralSecurityException;

/**
 * Gets a signature from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitSignature {

	private JitSignature() {
	}

	public static Signature getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return Signature.getInstance(algorithm);
		}
		return Signature.getInstance(algorithm, provider);
	}
}
