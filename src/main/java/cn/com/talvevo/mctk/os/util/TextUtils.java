package cn.com.talvevo.mctk.os.util;

/**
 * String helpers of the toolkit, like android.text.TextUtils but usable off the device.
 */
public class TextUtils {

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	public static boolean equals(CharSequence a, CharSequence b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length() != b.length()) {
			return false;
		}
		return a.toString().equals(b.toString());
	}
}
