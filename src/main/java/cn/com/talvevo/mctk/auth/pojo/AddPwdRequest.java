/*
 * Plain bean of four string fields for an add-password request: user id, user code, password
 * account and token. No setter validates its value, and every field is null until set.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Request of the IAM addUserPassAPI (JSON).
 */
public class AddPwdRequest {

	private String userId;
	private String usercode;
	private String passAccount;
	private String passToken;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getPassAccount() {
		return passAccount;
	}

	public void setPassAccount(String passAccount) {
		this.passAccount = passAccount;
	}

	public String getPassToken() {
		return passToken;
	}

	public void setPassToken(String passToken) {
		this.passToken = passToken;
	}
}
