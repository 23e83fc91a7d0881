/*
 * Returns a device ID supplied from outside through the static setDevID, shared by all instances.
 * doFilter uses this ID when it is non-empty and otherwise defers to the next filter in the chain.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevFilterChain;
import cn.com.talvevo.android.ida.util.pki.util.DeviceIDFilter;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * get external dev, take it up directly
 *
 */
public class ExternalParamDevFilter implements DeviceIDFilter {

	private static final String TAG="DEVLOG";
	private static String devID="";
	/**
	 * set devid from external
	 */
	public static void setDevID(String newDevID){
		MLog.i(TAG, "set External ID=>" + newDevID);
		devID = newDevID;
	}

	/**
	 * get deviceid directly
	 */
	public String getDevID() {
		MLog.e(TAG, "External ID=>" + devID);
		return devID;
	}

	@Override
	public String doFilter(DevFilterChain chain) {
		String result =getDevID();
		if(!TextUtils.isEmpty(result)){
			return result;
		}else{
			result = chain.execute();
		}

		return result;
	}

}
