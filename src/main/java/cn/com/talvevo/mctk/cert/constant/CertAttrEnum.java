package cn.com.talvevo.mctk.cert.constant;

/**
 * Generic certificate request attributes sent in the userMap; getAttr() is the key.
 */
public enum CertAttrEnum {
	USERID("userId"), DEVICE_TYPE("deviceType");

	private String attr;

	private CertAttrEnum(String attr) {
		this.attr = attr;
	}

	public String getAttr() {
		return attr;
	}
}
