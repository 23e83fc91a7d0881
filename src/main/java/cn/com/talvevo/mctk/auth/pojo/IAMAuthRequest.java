/*
 * Mutable bean of seventeen string fields covering the certificate, password, OTP, SMS, face and
 * auth-code login inputs together. All fields start null, and nothing here checks that the fields
 * set match authmode.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Login request of the IAM (JSON).
 */
public class IAMAuthRequest {

	/**
	 * Holds a mode string; AuthModeEnum lists values such as "_2_" and "_4_", but this field
	 * accepts any text.
	 */
	private String authmode;
	/**
	 * Certificate, signature, algorithm ids and original form one group of fields, stored as
	 * passed with no encoding step here.
	 */
	private String certB64;
	private String p1SignData;
	private String signAlgId;
	private String algId;
	private String original;
	private String clientIp;
	private String appcode;
	/**
	 * encryption and encrypttype are independent strings; no code here ties them to the password
	 * field or applies any cipher.
	 */
	private String encryption;
	private String encrypttype;
	private String username;
	private String password;
	private String otpCode;
	/**
	 * otpCode_hard keeps its underscore, so its bean property is otpCode_hard, distinct from
	 * otpCode.
	 */
	private String otpCode_hard;
	private String smsCode;
	/**
	 * faceData and authCode are plain strings with no length or format check.
	 */
	private String faceData;
	private String authCode;

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getCertB64() {
		return certB64;
	}

	public void setCertB64(String certB64) {
		this.certB64 = certB64;
	}

	public String getP1SignData() {
		return p1SignData;
	}

	public void setP1SignData(String p1SignData) {
		this.p1SignData = p1SignData;
	}

	public String getSignAlgId() {
		return signAlgId;
	}

	public void setSignAlgId(String signAlgId) {
		this.signAlgId = signAlgId;
	}

	public String getAlgId() {
		return algId;
	}

	public void setAlgId(String algId) {
		this.algId = algId;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getAppcode() {
		return appcode;
	}

	public void setAppcode(String appcode) {
		this.appcode = appcode;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getEncrypttype() {
		return encrypttype;
	}

	public void setEncrypttype(String encrypttype) {
		this.encrypttype = encrypttype;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOtpCode() {
		return otpCode;
	}

	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}

	public String getOtpCode_hard() {
		return otpCode_hard;
	}

	public void setOtpCode_hard(String otpCode_hard) {
		this.otpCode_hard = otpCode_hard;
	}

	public String getSmsCode() {
		return smsCode;
	}

	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}

	public String getFaceData() {
		return faceData;
	}

	public void setFaceData(String faceData) {
		this.faceData = faceData;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
}
