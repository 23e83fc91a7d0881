/*
 * Bean of five strings for the content of a send-code request: user, notice type, password record
 * id, session id and a timestamp. It has the same fields as PassData plus the timestamp.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Content of the IAM sendIdentifyingCodeApp request, sent encrypted (JSON).
 */
public class IdentifyRequestData {

	private String userId;
	private String noticeType;
	private String passId;
	private String sessionId;
	/**
	 * A string whose format is whatever the caller sets; nothing here fills it.
	 */
	private String timestamp;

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

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
