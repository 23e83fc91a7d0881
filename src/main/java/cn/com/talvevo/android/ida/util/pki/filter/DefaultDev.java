package cn.com.talvevo.android.ida.util.pki.filter;

import cn.com.talvevo.mctk.log.config.MLog;

import java.util.UUID;

/**
 * This is a method which use software to generate DevId
 *
 */
public class DefaultDev implements DevInf {



	/**
	 * Override getDevID method
	 */
	@Override
	public String getDevID() {
		// UUID规则：32位十六进制数字
		String result = getUUID();

		MLog.i("NEW-DEV", "default ID=>" + result);

		return result;
	}

    /**
     * get 32bity uuid id
     */
	private String getUUID(){
		// Each call gives a new random value. The 36-character UUID string minus its 4 hyphens
		// leaves 32 lowercase hex characters.
		UUID uuid=UUID.randomUUID();
		String uuidString = uuid.toString().replace("-", "");
		return uuidString;
	}

}
