/*
 * Holds a reply's success flag, message and issued certificates. success defaults to false and
 * array to null, so an unset reply reads as failed with nothing issued.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * Reply of the UIAS applyAndDownload: success, message, the issued certificates.
 */
public class CertReturnResult {

	private String message;
	private boolean success;
	private CertResponse[] array;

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

	public CertResponse[] getArray() {
		return array;
	}

	public void setArray(CertResponse[] array) {
		this.array = array;
	}
}
