package cn.com.talvevo.mctk.os.exception;

/**
 * Error of the platform layer (storage paths, settings), with a code and a description.
 */
public class PNXOSException extends Exception {

	private String errorCode;
	private String errorDesc;

	public PNXOSException(String errorCode, String errorDesc) {
		super("[" + errorCode + "] " + errorDesc);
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
