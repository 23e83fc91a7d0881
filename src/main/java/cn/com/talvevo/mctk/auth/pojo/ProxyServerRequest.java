/*
 * Bean grouping what a local proxy is built from: gateway address and proxy port strings, a token,
 * and the AppInfo it serves. All fields start null.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * What a local proxy needs: gateway address and proxy port, token, the application.
 */
public class ProxyServerRequest {

	private String gwAddress;
	private String gwProxyPort;
	private String token;
	/**
	 * Holds the AppInfo reference itself, so later changes to that object show through this
	 * request.
	 */
	private AppInfo appInfo;

	public String getGwAddress() {
		return gwAddress;
	}

	public void setGwAddress(String gwAddress) {
		this.gwAddress = gwAddress;
	}

	public String getGwProxyPort() {
		return gwProxyPort;
	}

	public void setGwProxyPort(String gwProxyPort) {
		this.gwProxyPort = gwProxyPort;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
