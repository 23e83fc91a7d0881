/*
 * Mutable bean for a one-step apply-and-issue request. It carries the certificate requests
 * together with the user's identity values; nothing is checked and each field starts null.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * Request of the MCS cert_apply_and_down: applies and issues in one step (JSON).
 */
public class CertApplyAndDown {

	private String certType;
	/**
	 * p10 and doubleP10 are two separate request strings, named like p7b and doubleP7b of
	 * CertResponse.
	 */
	private String p10;
	private String doubleP10;
	private String uniqueSign;
	/**
	 * Named deviceID, unlike deviceId in CertApply, and its accessors follow that spelling
	 * (getDeviceID).
	 */
	private String deviceID;
	private String telNumber;
	private Map<String, String> userMap;

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getP10() {
		return p10;
	}

	public void setP10(String p10) {
		this.p10 = p10;
	}

	public String getDoubleP10() {
		return doubleP10;
	}

	public void setDoubleP10(String doubleP10) {
		this.doubleP10 = doubleP10;
	}

	public String getUniqueSign() {
		return uniqueSign;
	}

	public void setUniqueSign(String uniqueSign) {
		this.uniqueSign = uniqueSign;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
