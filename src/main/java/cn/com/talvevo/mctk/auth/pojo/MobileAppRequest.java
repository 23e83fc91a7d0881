/*
 * Bean of three strings for an app-list request: application code, session token and app type,
 * each null until set and never validated here.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Request of the IAM getMobileAppList (JSON).
 */
public class MobileAppRequest {

	private String appCode;
	private String token;
	private String appType;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}
}
