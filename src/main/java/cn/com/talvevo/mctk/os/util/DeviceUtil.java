/*
 * Builds a single pipe-separated device description from system build fields and the Settings
 * Android id. Each getInstance call returns a new instance bound to the given Context.
 */
package cn.com.talvevo.mctk.os.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Describes the device for the gateway's "hardwarefinger": model, system version and Android id.
 */
public class DeviceUtil {

	private Context context;

	private DeviceUtil(Context context) {
		this.context = context;
	}

	public static DeviceUtil getInstance(Context context) {
		return new DeviceUtil(context);
	}

	public String getDeviceInfo() {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The fields come out as manufacturer|model|Android release|id, for example "X|Y|Android
		// 10|". A null Android id leaves the last field empty but keeps its separator.
		return Build.MANUFACTURER + "|" + Build.MODEL + "|Android " + Build.VERSION.RELEASE
				+ "|" + (androidId == null ? "" : androidId);
	}
}
