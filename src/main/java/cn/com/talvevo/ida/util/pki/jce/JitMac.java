package cn.com.talvevo.ida.util.pki.jce;

import javax.crypto.Mac;
import java.security.GeneralSecurityException;

/**
 * Gets a MAC from the named provider, or on Android (JitJCEInterface.isAndroid) from
 * whichever provider the platform picks.
 */
public class JitMac {

	private JitMac() {
	}

	public static Mac getInstance(String algorithm, String provider) throws GeneralSecurityException {
		if (JitJCEInterface.isAndroid) {
			return Mac.getInstance(algorithm);
		}
		return Mac.getInstance(algorithm, provider);
	}
}
