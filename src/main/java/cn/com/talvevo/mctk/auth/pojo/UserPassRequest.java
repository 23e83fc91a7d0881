package cn.com.talvevo.mctk.auth.pojo;

/**
 * Request of the IAM queryUserPassInfoByName (JSON).
 */
public class UserPassRequest {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
