/*
 * Chooses a device ID source by SDK level. SDK 26 to 28 uses the IMEI from TelephonyManager, 29
 * and up uses ANDROID_ID, and anything lower tries ANDROID_ID first and falls back to the IMEI
 * when that is empty. Both helpers return null on any Throwable, so getDevID can return null.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.talvevo.mctk.log.config.MLog;

public class AndroidLevelDev implements DevInf {

	private Context mContext;

	/**
	 * Construct AndroidDev
	 * 
	 * @param ctx
	 *            上下文
	 */
	public AndroidLevelDev(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * Override DevId Method
	 */
	@Override
	public String getDevID() {
		String result = "";
		MLog.e("NEW-DEV", "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		// For example, SDK 27 takes the IMEI only and has no fallback, so a null IMEI is returned
		// as is.
		if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {// 8.0以上非Q
			result = getImei(mContext);
		} else if (Build.VERSION.SDK_INT >= 29) {// Q
			result = getAndroid(mContext);
		}else{
			// Below SDK 26 both sources can be tried, and a null or empty ANDROID_ID triggers the
			// IMEI lookup.
			result = getAndroid(mContext);
			if(TextUtils.isEmpty(result)){
				MLog.e("NEW-DEV", "===>android_ID:" + result+" is empty..");
				result=getImei(mContext);
			}
		}
		MLog.i("NEW-DEV", "AndroidDev ID=>" + result);
		return result;
	}

	/**
	 * get Android
	 */
	private final String getAndroid(Context context) {
		try {

			String android_ID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return android_ID;
		} catch (Throwable e) {
			MLog.e("getAndroid", "getAndroid", e);
		}
		return null;
	}

	/**
	 * get Imei
	 */
	private final String getImei(Context mContext) {
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			String sDeviceID = mTelephonyMgr.getDeviceId();
			return sDeviceID;
		} catch (Throwable ex) {
			MLog.e("getImei", "getImei", ex);
		}
		return null;
	}

}
