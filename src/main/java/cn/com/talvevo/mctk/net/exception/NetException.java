package cn.com.talvevo.mctk.net.exception;

/**
 * Network error; the code is the NetExceptionDec name (e.g. "NE001") and the message its text.
 */
public class NetException extends Exception {

	private String errorCode;
	private String errorMsg;

	public NetException(NetExceptionDec dec) {
		super("[" + dec.name() + "] " + dec.getErrorMsg());
		this.errorCode = dec.name();
		this.errorMsg = dec.getErrorMsg();
	}

	public NetException(NetExceptionDec dec, Throwable t) {
		super("[" + dec.name() + "] " + dec.getErrorMsg(), t);
		this.errorCode = dec.name();
		this.errorMsg = dec.getErrorMsg();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String getErrorDesc() {
		return errorMsg;
	}
}
