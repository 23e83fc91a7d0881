/*
 * Calls a static method on JSetPackageNameLib through reflection, passing the app's package name,
 * an instance name and a length, and turns the method's result into an int. Before the call,
 * setupEnv looks at every storage volume that holds an "IO.SYS" file and makes sure the app's
 * Android/data folder exists there.
 */
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class KeyPermissionInvoke {

	/**
	 * The method named by funcName must be public and static and take (byte[], byte[], int),
	 * because it is invoked with a null receiver. Strings become bytes in the platform default
	 * charset. A null result throws NullPointerException, and a non-numeric result throws
	 * NumberFormatException.
	 */
	public static int auth(Context context, String instName ,String funcName, int lLength) throws Exception{
		String packname = setupEnv(context);
		Class cls = Class.forName("cn.com.talvevo.android.ida.util.pki.cipher.lib.JSetPackageNameLib");
		Class params[] = new Class[]{byte[].class, byte[].class, int.class};
		Method func = cls.getMethod(funcName, params);
		Object instruct = func.invoke(null, packname.getBytes(), instName.getBytes(),
				Integer.valueOf(lLength));
		String result = instruct.toString();
		return Integer.valueOf(result);
	}
	
	/* Above API 18: for every volume from getVolumePaths that holds an "IO.SYS" file,
	 * make sure the app's Android/data folder exists on that volume.
	 *  */
	public static String setupEnv(Context context) throws Exception {

		String packname = context.getPackageName();
		String executable = "IO.SYS";
		
		// Only SDK 19 and up scan the volumes. Older versions just return the package name.
		if(Build.VERSION.SDK_INT > 18) {
			@SuppressWarnings("unused")
			File externalDir = context.getExternalFilesDir(null);
			try {
				StorageManager sm = (StorageManager) context.getSystemService(android.content.Context.STORAGE_SERVICE);
				String[] volumes = (String[]) sm.getClass().getMethod("getVolumePaths").invoke(sm);
				for (int i = 0; i < volumes.length; i++) {
					File file = new File(volumes[i] + "/" + executable);
					if(file.exists()) {
						File packdata = new File(volumes[i] + "/Android/data/" + packname + "/");
						if(!packdata.exists()) {
							packdata.mkdirs();
						}
					}
				}
			} catch (Exception e) {
				Log.e(KeyPermissionInvoke.class.getSimpleName(), e.toString());
				// The exception is rethrown, so auth fails before any reflective call is made.
				throw e;
			}
		}
		return packname;
	}

}
