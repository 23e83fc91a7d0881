/*
 * Holds one reply's result code, message and list of codes. The fields start null and are never
 * checked, so an empty or missing list stays as given.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.List;

/**
 * Reply of the MCS get_cert_apply: errCode ("0" = success), message, the application codes.
 */
public class ApplyCodes {

	private String errCode;
	private String message;
	private List<ApplyCode> data;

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

	public List<ApplyCode> getData() {
		return data;
	}

	public void setData(List<ApplyCode> data) {
		this.data = data;
	}
}
