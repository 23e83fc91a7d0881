package cn.com.talvevo.mctk.os.bussiness;

/**
 * Common platform services of the toolkit context: settings, package, storage, device id.
 */
public interface ICommon {

	void setSettingsParam(String paramName, String paramValue);

	void setSettingsParam(String paramName, String paramValue, String preferances);

	String getSettingsParam(String paramName);

	String getSettingsParam(String paramName, String preferances);

	void clearSettingsParam(String preferances);

	String getAppPackage();

	String getExternalFilPath();

	boolean isJCE();

	String assignStore(String newpath);

	void setAndroidContext();

	String getDevIDFilter();
}
