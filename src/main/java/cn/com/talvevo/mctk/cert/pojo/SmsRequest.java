/*
 * Mutable bean for an identify-code request, carrying certificate type, unique sign and extra user
 * values. None of them is checked.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * Request of the MCS archive_identifier: asks for an identify code (JSON).
 */
public class SmsRequest {

	private String certType;
	private String uniqueSign;
	/**
	 * Declared as Map, unlike the HashMap in ApplyCodeRequest. The getter returns the stored
	 * reference.
	 */
	private Map<String, String> userMap;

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

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
