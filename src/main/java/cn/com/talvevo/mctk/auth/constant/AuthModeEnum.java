package cn.com.talvevo.mctk.auth.constant;

/**
 * IAM authentication modes; getMode() is the authmode value sent to the server.
 */
public enum AuthModeEnum {
	MODE_CERT("cert"), MODE_OTP("otp"), MODE_HARDOTP("hardotp"), MODE_PASSWORD("password"),
	MODE_FACE("face"), MODE_SMS("sms");

	private String mode;

	private AuthModeEnum(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
