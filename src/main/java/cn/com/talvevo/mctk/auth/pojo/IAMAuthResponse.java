/*
 * Bean for a client-auth reply: code and message strings plus a nested Data. That Data holds the
 * session token, its lifetime, the OTP seed and the user details.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Reply of the IAM userClientAuth: code, message, the session.
 */
public class IAMAuthResponse {

	private String code;
	private String message;
	/**
	 * Null until set, so callers reading getData().getToken() must check it first.
	 */
	private Data data;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * The session: token and its lifetime, OTP seed, user.
	 */
	public static class Data {

		private String token;
		/**
		 * tokenTTL is a string, so any arithmetic on the lifetime needs parsing by the caller; the
		 * unit is not fixed here.
		 */
		private String tokenTTL;
		private String otpSeed;
		private String userId;
		/**
		 * userAttr is raw text and is not parsed into attributes by this class.
		 */
		private String userAttr;
		private String userCode;

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public String getTokenTTL() {
			return tokenTTL;
		}

		public void setTokenTTL(String tokenTTL) {
			this.tokenTTL = tokenTTL;
		}

		public String getOtpSeed() {
			return otpSeed;
		}

		public void setOtpSeed(String otpSeed) {
			this.otpSeed = otpSeed;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserAttr() {
			return userAttr;
		}

		public void setUserAttr(String userAttr) {
			this.userAttr = userAttr;
		}

		public String getUserCode() {
			return userCode;
		}

		public void setUserCode(String userCode) {
			this.userCode = userCode;
		}
	}
}
