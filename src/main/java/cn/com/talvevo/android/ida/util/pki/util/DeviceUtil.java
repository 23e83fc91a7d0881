package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Paths of the JIT safe model on the device.
 */
public class DeviceUtil {

	private DeviceUtil() {
	}

	/** The app's jit working folder (under its external files folder, else its files folder), made if absent. */
	public static String getFilePath(Context context) {
		return ExternalFilesDirUtil.createJitDefaultDir(context).getAbsolutePath();
	}

	/** Copies an asset into the app's private files folder; its path, or null if there is no such asset. */
	public static String copyFileFromAssets(Context context, String assetName) {
		if (TextUtils.isEmpty(assetName)) {
			return null;
		}
		return CopyFileFromAssets.copy(context, assetName, context.getFilesDir().getAbsolutePath(), assetName);
	}
}
