/*
 * Collects text lines in one shared buffer while the INI value read with PRINT_FLAG and SWITCH is
 * OPEN, and returns them joined by newlines.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.InIReader;

public class InitProcessOut {

	public static StringBuffer sb = null;
	/**
	 * Stays CLOSE until init reads a non-empty value, so add and print do nothing before then.
	 */
	public static String switchFlag = "CLOSE";

	public static void init(InIReader inir) {
		sb = new StringBuffer();
		String flag = inir.get("PRINT_FLAG", "SWITCH");
		if (!TextUtils.isEmpty(flag)) {
			switchFlag = flag;
		}
	}

	public static void add(String ret) {
		if ("OPEN".equals(switchFlag)) {
			sb.append(ret).append("\n");
		}
	}

	public static String print() {
		if ("OPEN".equals(switchFlag)) {
			return sb.toString();
		}
		return "";
	}

	public static void reset() {
		if (sb != null) {
			int leng = sb.length();
			sb.delete(0, leng);
		}
	}
}
