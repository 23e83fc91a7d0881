/*
 * Carries two independent pairs of result fields, errCode/message and errorcode/errormsg, which
 * differ only in case. Setting one pair leaves the other untouched and null by default.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * Reply of a certificate status change (MCS JSON: errCode, message; gateway XML: errorcode, errormsg).
 */
public class CertChangeReponse {

	private String errCode;
	private String message;
	/**
	 * Lower-case twin of errCode, held as its own field rather than an alias.
	 */
	private String errorcode;
	private String errormsg;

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

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}
}
