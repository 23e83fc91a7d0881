/*
 * Builds the path of the app's files folder under the external storage root through a helper from
 * another package, and creates the folder if it is absent. The result of mkdirs is not checked
 * before the File is returned.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外部存储路径工具。
 */
public class StorageUtil {

	/**
	 * @return 外部存储上本应用的文件目录 Android/data/&lt;包名&gt;/files（不存在时建立）
	 */
	public static File getExternalStorageAppFilesFile(Context context) {
		File dir = cn.com.talvevo.mctk.net.utils.StorageUtil.buildExternalStorageAppFilesDirs(
				Environment.getExternalStorageDirectory().getPath(), context.getPackageName());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
