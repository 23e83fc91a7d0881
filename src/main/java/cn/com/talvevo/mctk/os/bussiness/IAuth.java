package cn.com.talvevo.mctk.os.bussiness;

/**
 * Authentication services of the toolkit context: the "mctk_auth" preferences and device info.
 */
public interface IAuth {

	void SPUtilPut(String key, String value);

	String SPUtilget(String key, String defaultValue);

	void SpUtilRemve(String key);

	String getAuthDevInfo();
}
