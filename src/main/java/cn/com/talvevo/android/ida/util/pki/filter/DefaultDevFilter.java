/*
 * Makes a random device ID from a fresh UUID with its four hyphens removed, giving 32 lowercase
 * hex characters. A new value is produced on every call.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevFilterChain;
import cn.com.talvevo.android.ida.util.pki.util.DeviceIDFilter;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.UUID;

public class DefaultDevFilter implements DeviceIDFilter{

	private static final String TAG="DEVLOG";
	/**
	 * get default devId
	 */
	public String getDevID() {
		// UUID规则：32位十六进制数字
		String result = getUUID();

		MLog.e(TAG, "default ID=>" + result);

		return result;
	}


	/**
	 * get 32bity uuid id
	 */
	private String getUUID(){
		UUID uuid=UUID.randomUUID();
		String uuidString = uuid.toString().replace("-", "");
		return uuidString;
	}

	/**
	 * The UUID string is never empty, so this filter always returns its own value and filters
	 * after it are not reached.
	 */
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
