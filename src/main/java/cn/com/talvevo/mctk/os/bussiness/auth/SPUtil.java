/*
 * Reads, writes and removes string entries in one private preferences file, working through a
 * given Android context.
 */
package cn.com.talvevo.mctk.os.bussiness.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the "mctk_auth" SharedPreferences file.
 */
public class SPUtil {

	private static final String FILE_NAME = "mctk_auth";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void put(Context context, String key, String value) {
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after this already sees the new value.
		sp(context).edit().putString(key, value).apply();
	}

	public static Object get(Context context, String key, String defaultValue) {
		return sp(context).getString(key, defaultValue);
	}

	public static void remove(Context context, String key) {
		sp(context).edit().remove(key).apply();
	}
}
