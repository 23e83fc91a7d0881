package cn.com.talvevo.mctk.cert.constant;

/**
 * Android attributes sent in a certificate request's userMap; getAttr() is the key.
 */
public enum CertAndroidAttrEnum {
	USERID("userId"), DEVICE_TYPE("deviceType");

	private String attr;

	private CertAndroidAttrEnum(String attr) {
		this.attr = attr;
	}

	public String getAttr() {
		return attr;
	}
}
