/*
 * Bean describing one address range of an application by start and end strings, a domain flag and
 * a real IP; AppAddress holds a list of these.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * An address range (or domain) of an application behind the gateway.
 */
public class IpAddress {

	private String startAddre;
	private String endAddre;
	/**
	 * A string flag, not a boolean; its values are not checked here.
	 */
	private String isdomain;
	private String realip;

	public String getStartAddre() {
		return startAddre;
	}

	public void setStartAddre(String startAddre) {
		this.startAddre = startAddre;
	}

	public String getEndAddre() {
		return endAddre;
	}

	public void setEndAddre(String endAddre) {
		this.endAddre = endAddre;
	}

	public String getIsdomain() {
		return isdomain;
	}

	public void setIsdomain(String isdomain) {
		this.isdomain = isdomain;
	}

	public String getRealip() {
		return realip;
	}

	public void setRealip(String realip) {
		this.realip = realip;
	}
}
