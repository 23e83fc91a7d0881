/*
 * Resolves the app's jit working folder and creates it on first use.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

import java.io.File;

/**
 * 应用外部文件目录工具。
 */
public class ExternalFilesDirUtil {

	/**
	 * 在应用的外部文件目录（无外部存储时为内部文件目录）下建立 jit 工作目录
	 * @return 该 jit 工作目录
	 */
	public static File createJitDefaultDir(Context context) {
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is not available, and that is the
		// case that falls back to the internal files folder.
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, "jit");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
