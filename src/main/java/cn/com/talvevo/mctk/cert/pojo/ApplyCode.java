package cn.com.talvevo.mctk.cert.pojo;

/**
 * One application code (identifier) of a certificate task (MCS get_cert_apply).
 */
public class ApplyCode {

	private String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
