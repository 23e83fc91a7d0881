package cn.com.talvevo.mctk.auth.pojo;

/**
 * One identity source the IAM offers, with the original to sign.
 */
public class Uap_Ids {

	private String id;
	private String original;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
