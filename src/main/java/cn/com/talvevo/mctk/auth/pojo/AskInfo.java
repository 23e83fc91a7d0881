/*
 * Bean filled from a gateway ask reply. It holds the version, gateway name, error code and
 * message, and the CertPlugin whose original is the text to sign. All fields start null until set.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Reply of the gateway clientAsk: version, gateway name, result, and the certificate login plugin.
 */
public class AskInfo {

	private String version;
	private String gateway_name;
	private String errorcode;
	private String errormsg;
	/**
	 * The reference is stored as given; nothing here creates a default plugin.
	 */
	private CertPlugin certplugin;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getGateway_name() {
		return gateway_name;
	}

	public void setGateway_name(String gateway_name) {
		this.gateway_name = gateway_name;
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

	public CertPlugin getCertplugin() {
		return certplugin;
	}

	public void setCertplugin(CertPlugin certplugin) {
		this.certplugin = certplugin;
	}
}
