/*
 * Bean of five strings for the content of a password-update request: user, password record id,
 * session id, the received code and the new password, each null until set.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Content of the IAM updatePwdApp request, sent encrypted (JSON).
 */
public class UpdatePwdData {

	private String userId;
	/**
	 * passId and sessionId share their names with fields of PassData and IdentifyRequestData, but
	 * nothing here links the objects.
	 */
	private String passId;
	private String sessionId;
	private String identifyingCode;
	private String newPassword;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassId() {
		return passId;
	}

	public void setPassId(String passId) {
		this.passId = passId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getIdentifyingCode() {
		return identifyingCode;
	}

	public void setIdentifyingCode(String identifyingCode) {
		this.identifyingCode = identifyingCode;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
