package cn.com.talvevo.mctk.auth.constant;

/**
 * IAM authentication modes; getMode() is the authmode value sent to the server, the one each of
 * AuthAskManager's IAM requests of that mode sets.
 */
public enum AuthModeEnum {
	MODE_CERT("_2_"), MODE_OTP("_13_"), MODE_HARDOTP("_3_"), MODE_PASSWORD("_4_"),
	MODE_FACE("_6_"), MODE_SMS("_5_");

	private String mode;

	private AuthModeEnum(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
