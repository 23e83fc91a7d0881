package cn.com.talvevo.ida.util.pki.encoders;

/**
 * Hexadecimal text (lower case when encoding, either case when decoding), as ASCII bytes.
 */
public class Hex {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.encode(data);
	}

	public static byte[] encode(byte[] data, int off, int length) {
		return org.bouncycastle.util.encoders.Hex.encode(data, off, length);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
