/*
 * Mutable bean of twelve string fields carrying client login material. Each field is read and
 * written only through its accessor and starts null.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * Login material sent to the gateway clientAuth as headers.
 */
public class AuthRequest {

	private String hardwarefinger;
	private String client_id;
	private String redirect_uri;
	private String server_token;
	private String authmode;
	/**
	 * Uppercase names are kept as they are; accessors such as getCERTB64 yield bean properties
	 * named CERTB64, SINGDATA and so on, because bean introspection leaves a name unchanged when
	 * its first two letters are capitals.
	 */
	private String CERTB64;
	/**
	 * The signature, the algorithm ids and the original are plain strings stored exactly as
	 * passed; no encoding is applied in this class.
	 */
	private String SINGDATA;
	private String SIGNALGID;
	private String ALGID;
	private String ORIGINAL;
	/**
	 * customAttributes and clientip use lower-case style names, so their bean properties differ in
	 * style from the uppercase group above.
	 */
	private String customAttributes;
	private String clientip;

	public String getHardwarefinger() {
		return hardwarefinger;
	}

	public void setHardwarefinger(String hardwarefinger) {
		this.hardwarefinger = hardwarefinger;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}

	public String getServer_token() {
		return server_token;
	}

	public void setServer_token(String server_token) {
		this.server_token = server_token;
	}

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getCERTB64() {
		return CERTB64;
	}

	public void setCERTB64(String CERTB64) {
		this.CERTB64 = CERTB64;
	}

	public String getSINGDATA() {
		return SINGDATA;
	}

	public void setSINGDATA(String SINGDATA) {
		this.SINGDATA = SINGDATA;
	}

	public String getSIGNALGID() {
		return SIGNALGID;
	}

	public void setSIGNALGID(String SIGNALGID) {
		this.SIGNALGID = SIGNALGID;
	}

	public String getALGID() {
		return ALGID;
	}

	public void setALGID(String ALGID) {
		this.ALGID = ALGID;
	}

	public String getORIGINAL() {
		return ORIGINAL;
	}

	public void setORIGINAL(String ORIGINAL) {
		this.ORIGINAL = ORIGINAL;
	}

	public String getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttributes(String customAttributes) {
		this.customAttributes = customAttributes;
	}

	public String getClientip() {
		return clientip;
	}

	public void setClientip(String clientip) {
		this.clientip = clientip;
	}
}
