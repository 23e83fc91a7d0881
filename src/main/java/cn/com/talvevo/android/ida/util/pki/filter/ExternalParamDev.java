/*
 * Returns a device ID supplied from outside through the static setDevID. The value is shared by
 * every instance and starts empty.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import cn.com.talvevo.mctk.log.config.MLog;

public class ExternalParamDev implements DevInf {

	private static String devID="";
	/**
	 * set devid from external
	 */
	public static void setDevID(String newDevID){
		devID = newDevID;
	}
	/**
	 * get deviceid directly
	 */
	@Override
	public String getDevID() {
		MLog.i("NEW-DEV", "External ID=>" + devID);
		return devID;
	}

}
