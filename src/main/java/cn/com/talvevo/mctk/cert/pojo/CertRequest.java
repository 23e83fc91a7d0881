/*
 * Mutable bean pairing an application code with the certificate requests to issue for it, plus
 * extra user values. No field is checked.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Map;

/**
 * Request of the MCS cert_make_by_identifier: the P10s for an application code (JSON).
 */
public class CertRequest {

	/**
	 * Holds the same kind of value an ApplyCode carries as its identifier.
	 */
	private String identifier;
	private String p10;
	private String doubleP10;
	private Map<String, String> userMap;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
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

	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
	}
}
