package cn.com.talvevo.mctk.cert.pojo;

/**
 * Reply of a certificate task request (MCS cert_apply / archive_identifier: errCode, message; UIAS: success, message).
 */
public class ApplyResult {

	private String errCode;
	private String message;
	private boolean success;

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

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}
}
