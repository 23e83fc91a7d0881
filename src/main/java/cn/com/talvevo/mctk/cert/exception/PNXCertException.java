/*
 * Keeps the error code and description in their own fields beside the formatted message, so
 * callers can read the code without parsing the message. The constructors that take only a code
 * fetch the description once, when the exception is built.
 */
package cn.com.talvevo.mctk.cert.exception;

import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 证书模块异常类. The message is "[code] description"; with only a code the description comes from
 * CertExceptionCodeDec.
 */
public class PNXCertException extends Exception {

	private String errorCode;
	private String errorDesc;

	public PNXCertException(String errorCode) {
		this(errorCode, CertExceptionCodeDec.getDec(errorCode));
	}

	public PNXCertException(String errorCode, Throwable t) {
		this(errorCode, CertExceptionCodeDec.getDec(errorCode), t);
	}

	public PNXCertException(String errorCode, String errorDesc) {
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXCertException(String errorCode, String errorDesc, Throwable t) {
		super("[" + errorCode + "] " + errorDesc, t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		// Looks the description up again when it is empty but a code exists. For example, new
		// PNXCertException("C0100113", "") has the message "[C0100113] ", yet getErrorDesc returns
		// the looked-up text.
		if (TextUtils.isEmpty(errorDesc) && !TextUtils.isEmpty(errorCode)) {
			return CertExceptionCodeDec.getDec(errorCode);
		}
		return errorDesc;
	}
}
