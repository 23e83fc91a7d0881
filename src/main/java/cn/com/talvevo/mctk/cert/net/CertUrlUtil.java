package cn.com.talvevo.mctk.cert.net;

import java.security.SecureRandom;

/**
 * Protocol switch of the certificate requests and random numbers for them.
 */
public class CertUrlUtil {

	/**
	 * Path prefix of the MCS JSON protocol (e.g. "api/mcs/v1"); empty selects the XML gateway
	 * protocol. Set by the app.
	 */
	public static String JSONMODEL_PATH = "";

	/**
	 * @return a random string of the given number of digits
	 */
	public static String genRandomNum(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
