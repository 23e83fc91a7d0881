// Stand-in for the JNI PKI toolkit's HandleResult (cn.com.talvevo.platform.pki), which is not served
// by any registry: the result a native call writes back.
package cn.com.talvevo.platform.pki;

/**
 * What a toolkit call gives back: its error code (0 is success), the data, a certificate or
 * public key, and the handle of a multi-part operation.
 */
public class HandleResult {

	public long handle;

	public byte[] resultData;

	private int errorCode = -1;

	private byte[] cert;

	public boolean isSuccess() {
		return errorCode == 0;
	}

	public String hexErrorCode() {
		return Integer.toHexString(errorCode);
	}

	public byte[] getResultData() {
		return resultData;
	}

	public byte[] getCert() {
		return cert;
	}
}
