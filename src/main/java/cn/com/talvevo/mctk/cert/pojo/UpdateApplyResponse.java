/*
 * Holds the two string result fields of an update-apply reply. Both start null and are stored as
 * given, with no parsing.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * Reply of the gateway CERTUPDATEADD: errorcode, errormsg.
 */
public class UpdateApplyResponse {

	private String errorcode;
	private String errormsg;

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
