package cn.com.talvevo.mctk.auth.pojo;

/**
 * Certificate login plugin of the gateway: auth mode, type id, and the original to sign.
 */
public class CertPlugin {

	private String authmode;
	private String typeid;
	private String original;

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
