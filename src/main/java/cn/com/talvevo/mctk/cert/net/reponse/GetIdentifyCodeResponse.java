/*
 * Holds the two result fields of an identify-code reply as plain strings. Neither is checked or
 * converted, so both stay null until set.
 */
package cn.com.talvevo.mctk.cert.net.reponse;

/**
 * Reply of the gateway identify-code requests: errorcode, errormsg.
 */
public class GetIdentifyCodeResponse {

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
