/*
 * Mutable bean for an application-code request. No field is checked, and each starts null.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.HashMap;

/**
 * Request of the MCS get_cert_apply (JSON).
 */
public class ApplyCodeRequest {

	private String certType;
	private String uniqueSign;
	/**
	 * Declared as HashMap, so the setter needs that concrete class. The getter returns the stored
	 * map itself, so edits made through it show here.
	 */
	private HashMap<String, String> userMap;

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getUniqueSign() {
		return uniqueSign;
	}

	public void setUniqueSign(String uniqueSign) {
		this.uniqueSign = uniqueSign;
	}

	public HashMap<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(HashMap<String, String> userMap) {
		this.userMap = userMap;
	}
}
