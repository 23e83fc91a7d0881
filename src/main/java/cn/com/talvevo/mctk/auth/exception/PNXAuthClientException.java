/*
 * Checked exception carrying an error code and a description. The code-only constructors fill the
 * description from MessageCodeDesc, and every constructor builds the message as the bracketed code
 * followed by the description.
 */
package cn.com.talvevo.mctk.auth.exception;

import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;

/**
 * 认证模块异常类. With only a code the description comes from MessageCodeDesc.
 */
public class PNXAuthClientException extends Exception {

	private String errorCode;
	private String errorDesc;

	public PNXAuthClientException(String errorCode) {
		// For a code MessageCodeDesc does not know, the description is null and the message ends
		// in "null".
		this(errorCode, MessageCodeDesc.getDesc(errorCode));
	}

	public PNXAuthClientException(String errorCode, Throwable t) {
		this(errorCode, MessageCodeDesc.getDesc(errorCode), t);
	}

	public PNXAuthClientException(String errorCode, String errorDesc) {
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXAuthClientException(String errorCode, String errorDesc, Throwable t) {
		super("[" + errorCode + "] " + errorDesc, t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}
}
