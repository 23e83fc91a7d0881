package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;

import android.util.Log;

import org.bouncycastle.util.io.Streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 assets 中的文件复制到指定目录。
 */
public class CopyFileFromAssets {

	/**
	 * @param context 上下文
	 * @param assetName assets 中的文件名
	 * @param dirPath 目标目录
	 * @param fileName 目标文件名
	 * @return 复制后的文件路径；assets 中没有该文件或写入失败时为 null
	 */
	public static String copy(Context context, String assetName, String dirPath, String fileName) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File out = new File(dir, fileName);
		try {
			InputStream in = context.getAssets().open(assetName);
			OutputStream os = new FileOutputStream(out);
			try {
				Streams.pipeAll(in, os);
			} finally {
				in.close();
				os.close();
			}
		} catch (IOException e) {
			Log.e("CopyFileFromAssets", "copy " + assetName + " failed", e);
			return null;
		}
		return out.getAbsolutePath();
	}
}
