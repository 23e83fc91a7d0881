package cn.com.talvevo.mctk.auth.pojo;

/**
 * Request of the IAM sendIdentifyingCodeApp: the encrypted content and the user (JSON).
 */
public class IdentityRequest {

	private String paramJson;
	private String userId;

	public String getParamJson() {
		return paramJson;
	}

	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
