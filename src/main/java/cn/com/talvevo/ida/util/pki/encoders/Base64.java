package cn.com.talvevo.ida.util.pki.encoders;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, with padding, no line breaks). Decoding skips white space; bad input throws
 * an unchecked exception.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static String encodeToString(byte[] data) {
		return new String(encode(data), StandardCharsets.US_ASCII);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	/** Decodes text known to be well formed. */
	public static byte[] decodeFast(String data) {
		return decode(data);
	}
}
