/*
 * Collects every field that either reply style may fill into one bean. This includes two pairs of
 * result codes (errCode/message and errorcode/errormsg), the certificate P7b strings, the
 * enveloped private key with its session key and algorithm, and a few further values. All of them
 * are plain strings that start null and are never checked or decoded here. Callers must therefore
 * test which pair of codes is set and whether the certificate fields are present.
 */
package cn.com.talvevo.mctk.cert.pojo;

/**
 * Issued certificates (MCS JSON or gateway XML): P7b of the signing certificate, and of the encryption certificate with its enveloped key; result codes.
 */
public class CertResponse {

	private String errCode;
	private String message;
	private String errorcode;
	private String errormsg;
	private String p7b;
	private String doubleP7b;
	/**
	 * Belongs with the two fields after it: the encrypted session key and the name of its
	 * algorithm.
	 */
	private String doubleEncryptedPrivateKey;
	private String doubleEncryptedSessionKey;
	private String sessionKeyAlg;
	/**
	 * Serial number of an old certificate, kept as text with no format check.
	 */
	private String oldCertSn;
	private String raReturnResult;
	private String type;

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

	public String getP7b() {
		return p7b;
	}

	public void setP7b(String p7b) {
		this.p7b = p7b;
	}

	public String getDoubleP7b() {
		return doubleP7b;
	}

	public void setDoubleP7b(String doubleP7b) {
		this.doubleP7b = doubleP7b;
	}

	public String getDoubleEncryptedPrivateKey() {
		return doubleEncryptedPrivateKey;
	}

	public void setDoubleEncryptedPrivateKey(String doubleEncryptedPrivateKey) {
		this.doubleEncryptedPrivateKey = doubleEncryptedPrivateKey;
	}

	public String getDoubleEncryptedSessionKey() {
		return doubleEncryptedSessionKey;
	}

	public void setDoubleEncryptedSessionKey(String doubleEncryptedSessionKey) {
		this.doubleEncryptedSessionKey = doubleEncryptedSessionKey;
	}

	public String getSessionKeyAlg() {
		return sessionKeyAlg;
	}

	public void setSessionKeyAlg(String sessionKeyAlg) {
		this.sessionKeyAlg = sessionKeyAlg;
	}

	public String getOldCertSn() {
		return oldCertSn;
	}

	public void setOldCertSn(String oldCertSn) {
		this.oldCertSn = oldCertSn;
	}

	public String getRaReturnResult() {
		return raReturnResult;
	}

	public void setRaReturnResult(String raReturnResult) {
		this.raReturnResult = raReturnResult;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
