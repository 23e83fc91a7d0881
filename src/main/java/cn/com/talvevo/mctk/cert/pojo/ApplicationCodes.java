package cn.com.talvevo.mctk.cert.pojo;

/**
 * Reply of the gateway identifier queries (ACHIEVEIDENTIFIERFORPHONE...): errCode, message.
 */
public class ApplicationCodes {

	private String errCode;
	private String message;

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
