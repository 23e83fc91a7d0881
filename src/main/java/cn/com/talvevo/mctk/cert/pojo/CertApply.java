/*
 * Mutable bean for a task-creation request: certificate type, unique sign, phone number, device id
 * and extra user values. None of them is checked.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * Request of the MCS cert_apply: creates a certificate task (JSON).
 */
public class CertApply {

	private String certType;
	private String uniqueSign;
	private String telNumber;
	private String deviceId;
	/**
	 * Declared as the Map interface, so any Map fits. getUserMap returns the stored reference, and
	 * CertApplyWithOldKey inherits this and every other field.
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

	public String getTelNumber() {
		return telNumber;
	}

	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
