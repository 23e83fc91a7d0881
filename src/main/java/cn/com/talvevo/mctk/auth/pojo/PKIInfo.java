/*
 * Bean for a default-service reply holding a version, an error code and message, and an address
 * and port, all as strings that start null.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Reply of the gateway defaultService: version, result, address and port.
 */
public class PKIInfo {

	private String version;
	private String errorcode;
	private String errormsg;
	private String address;
	/**
	 * Port is text, so a caller opening a connection must parse it and handle a value that is not
	 * a number.
	 */
	private String port;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
