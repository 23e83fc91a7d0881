/*
 * Bean for a getIds reply: code and message strings plus a nested Data holding the array of
 * identity sources. Each Uap_Ids in that array carries its own original to sign.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Reply of the IAM getIds: code, message, the identity sources.
 */
public class IAMAskInfo {

	private String code;
	private String message;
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
	 * The identity sources.
	 */
	public static class Data {

		/**
		 * The array is stored and returned as the same reference and is null when never set.
		 */
		private Uap_Ids[] uap_ids;

		public Uap_Ids[] getUap_ids() {
			return uap_ids;
		}

		public void setUap_ids(Uap_Ids[] uap_ids) {
			this.uap_ids = uap_ids;
		}
	}
}
