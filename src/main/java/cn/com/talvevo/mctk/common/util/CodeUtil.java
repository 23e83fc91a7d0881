package cn.com.talvevo.mctk.common.util;

import java.security.SecureRandom;

/**
 * Single-use identify codes: the last code made can be verified once.
 */
public class CodeUtil {

	private static String lastCode;

	/**
	 * @return a random code of the given number of digits
	 */
	public static synchronized String createIdentifyCode(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		lastCode = sb.toString();
		return lastCode;
	}

	/**
	 * @return true if the code is the last one made; that code is used up either way
	 */
	public static synchronized boolean verifyIdentifyCode(String code) {
		boolean ok = lastCode != null && lastCode.equals(code);
		lastCode = null;
		return ok;
	}
}
