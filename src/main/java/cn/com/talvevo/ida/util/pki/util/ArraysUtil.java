/*
 * Small byte-array helpers; copyOf and copyOfRange pad with zeros instead of shortening the
 * result.
 */
package cn.com.talvevo.ida.util.pki.util;

/**
 * 字节数组工具：拼接、截取与复制。
 */
public class ArraysUtil {

	/**
	 * 拼接两个字节数组
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * 复制为指定长度，不足补0，多余截去
	 */
	public static byte[] copyOf(byte[] original, int newLength) {
		byte[] r = new byte[newLength];
		System.arraycopy(original, 0, r, 0, Math.min(original.length, newLength));
		return r;
	}

	/**
	 * 复制 [from, to) 区间，越过原数组末尾的部分补0
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0) {
			throw new IllegalArgumentException(from + " > " + to);
		}
		byte[] r = new byte[newLength];
		// Bytes that lie past the end of the source stay zero, so copyOfRange(new byte[3], 1, 5)
		// gives 4 bytes, of which the last two are zero.
		System.arraycopy(original, from, r, 0, Math.min(original.length - from, newLength));
		return r;
	}
}
