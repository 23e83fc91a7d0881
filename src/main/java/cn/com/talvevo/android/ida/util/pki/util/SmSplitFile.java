/*
 * Writes data to files, either whole or split into three shares. Splitting draws two random arrays
 * the size of the data and XORs both with the data to make the third. The three shares therefore
 * XOR back to the data, and parseSm2SplitFile reverses genAllSm2File.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * SM2 证书文件的写入与分存：分存时把文件内容拆成三份（两份随机数与一份异或结果），
 * 分别写入 name_1、name_2、name_3（扩展名不变）；任何一份单独都不泄露内容，三份异或即还原。
 */
public class SmSplitFile {

	/**
	 * 写入文件（父目录不存在时建立）
	 */
	public static void createsm2File(byte[] data, String filePath) throws IOException {
		File file = new File(filePath);
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}

	/**
	 * 分存写入：.../name.jit 写为 .../name_1.jit、name_2.jit、name_3.jit
	 */
	public static void genAllSm2File(byte[] sm, String filePath) throws IOException {
		SecureRandom random = new SecureRandom();
		byte[] part1 = new byte[sm.length];
		byte[] part2 = new byte[sm.length];
		random.nextBytes(part1);
		random.nextBytes(part2);
		byte[] part3 = xor(sm, part1, part2);
		int dot = filePath.lastIndexOf('.');
		int sep = filePath.lastIndexOf(File.separatorChar);
		// A dot counts as an extension only if it comes after the last separator. For example,
		// /a/key.jit gives /a/key_1.jit, while /a/b.c/key gives /a/b.c/key_1 with no suffix.
		String base = dot > sep ? filePath.substring(0, dot) : filePath;
		String suffix = dot > sep ? filePath.substring(dot) : "";
		createsm2File(part1, base + "_1" + suffix);
		createsm2File(part2, base + "_2" + suffix);
		createsm2File(part3, base + "_3" + suffix);
	}

	/**
	 * 由三份分存数据还原文件内容
	 */
	public static byte[] parseSm2SplitFile(byte[] part1, byte[] part2, byte[] part3) {
		// The lengths must match because xor sizes its result by the first array and reads the
		// same indexes from the other two.
		if (part1.length != part2.length || part2.length != part3.length) {
			throw new IllegalArgumentException("SM2 split files differ in length");
		}
		return xor(part1, part2, part3);
	}

	private static byte[] xor(byte[] a, byte[] b, byte[] c) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i] ^ c[i]);
		}
		return r;
	}
}
