package cn.com.talvevo.mctk.cert.pojo;

/**
 * A certificate request the caller sends itself, with what the import needs afterwards: key id,
 * alias, key type and password.
 */
public class SelfCertAlias extends SelfCert {

	private String ckid;
	private String alias;
	private String type;
	private String pwd;

	public SelfCertAlias(String serviceType) {
		super(serviceType);
	}

	public String getCkid() {
		return ckid;
	}

	public void setCkid(String ckid) {
		this.ckid = ckid;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
