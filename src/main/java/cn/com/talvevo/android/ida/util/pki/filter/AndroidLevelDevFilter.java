/*
 * Acts as one link of the device ID filter chain. It picks a source by SDK level: IMEI for SDK 26
 * to 28, ANDROID_ID for 29 and up, and ANDROID_ID with an IMEI fallback below 26. doFilter returns
 * this result when it is non-empty and otherwise hands control to the next filter through
 * chain.execute.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevFilterChain;
import cn.com.talvevo.android.ida.util.pki.util.DeviceIDFilter;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * get android level dev  -> the permission name  is: READ_PHONE_STATE
 *
 */
public class AndroidLevelDevFilter implements  DeviceIDFilter{

	private static final String TAG ="DEVLOG";

	private Context mContext;

	/**
	 * Construct AndroidDev
	 * @param ctx 上下文
	 */
	public AndroidLevelDevFilter(Context ctx){
		this.mContext = ctx ;
	}

	/**
	 * get DevId from android system
	 */
	public String getDevID() {
		String result = "";

		MLog.e(TAG,"Build.VERSION.SDK_INT:"+Build.VERSION.SDK_INT);

		// For example, SDK 28 uses only the IMEI, while SDK 30 uses only ANDROID_ID.
		if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29) {// 8.0以上非Q
			result=getImei(mContext);
		} else if (Build.VERSION.SDK_INT >= 29) {// Q
			result=getAndroid(mContext);
		}else{
			result = getAndroid(mContext);
			if(TextUtils.isEmpty(result)){
				MLog.e(TAG, "===>android_ID:" + result+" is empty..");
				result=getImei(mContext);
			}
		}

		MLog.i(TAG, "AndroidDev ID=>" + result);

		return  result;
	}

	/**
	 * get Android Method
	 */
	private final String getAndroid(Context context){
		String android_ID=null;
		try {
			android_ID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}catch(Throwable e){
			MLog.e("getAndroid", "getAndroid",e);
		}
		return android_ID;
	}

	/**
	 * get imei from device
	 */
	private final String getImei(Context context){
		String sDeviceID=null;
        //android q 后不可用
		try {
			// Without READ_PHONE_STATE, getDeviceId throws SecurityException. That is caught here,
			// so the method returns null.
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			sDeviceID = mTelephonyMgr.getDeviceId();
		}catch(Throwable e){
			MLog.e("getImei", "getImei",e);

		}
		return sDeviceID;
	}

	/**
	 * A null or empty ID both defer to the chain. For example, SDK 27 with the permission denied
	 * yields null from getImei, so the next filter's result is returned.
	 */
	@Override
	public String doFilter(DevFilterChain chain) {
			String result = getDevID();
			if(!TextUtils.isEmpty(result)){
				return result;
			}else{
				result = chain.execute();
			}

		return result;
	}

}
