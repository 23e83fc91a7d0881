/*
 * Bean of four strings naming a user, a notice type, a password record and a session.
 * IdentifyRequestData repeats these fields and adds a timestamp.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Password record of an IAM user that a code is sent for.
 */
public class PassData {

	private String userId;
	private String noticeType;
	/**
	 * passId and sessionId are opaque strings stored as given.
	 */
	private String passId;
	private String sessionId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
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
}
