package cn.com.talvevo.mctk.common.util;

import cn.com.talvevo.mctk.cert.net.CertUrlUtil;

/**
 * Single-use identify codes: the last code made can be verified once.
 */
public class CodeUtil {

	private static String lastCode;

	/**
	 * @return a random code of the given number of digits
	 */
	public static synchronized String createIdentifyCode(int length) {
		lastCode = CertUrlUtil.genRandomNum(length);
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
