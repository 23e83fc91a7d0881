/*
 * Mutable bean describing one gateway application. Only the attribute map and the address object
 * start non-null, so the other getters return null until set. Setters store references as given,
 * so a caller holding the map or the AppAddress sees later changes.
 */
package cn.com.talvevo.mctk.auth.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * An application the gateway offers after login: names, access and transport modes, attributes, addresses, and the local proxy address made for it.
 */
public class AppInfo {

	private String alias;
	private String appname;
	private String appflag;
	private String url;
	/**
	 * Renaming these underscored fields' accessors changes the bean property names derived from
	 * them, such as access_type.
	 */
	private String access_type;
	private String trans_mode;
	private String protocol_type;
	/**
	 * Raw attribute text, kept separately from attributeMap; nothing in this class keeps the two
	 * in step.
	 */
	private String attributes;
	/**
	 * Server address and port are both strings; no parsing or range check is done here.
	 */
	private String appServerAddress;
	private String appServerPort;
	/**
	 * Starts empty rather than null, so callers can put entries without a null check unless
	 * setAttributeMap(null) is called.
	 */
	private Map<String, String> attributeMap = new HashMap<String, String>();
	/**
	 * Likewise starts as an empty AppAddress whose IP and port lists are empty.
	 */
	private AppAddress appAddress = new AppAddress();

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getAppflag() {
		return appflag;
	}

	public void setAppflag(String appflag) {
		this.appflag = appflag;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAccess_type() {
		return access_type;
	}

	public void setAccess_type(String access_type) {
		this.access_type = access_type;
	}

	public String getTrans_mode() {
		return trans_mode;
	}

	public void setTrans_mode(String trans_mode) {
		this.trans_mode = trans_mode;
	}

	public String getProtocol_type() {
		return protocol_type;
	}

	public void setProtocol_type(String protocol_type) {
		this.protocol_type = protocol_type;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getAppServerAddress() {
		return appServerAddress;
	}

	public void setAppServerAddress(String appServerAddress) {
		this.appServerAddress = appServerAddress;
	}

	public String getAppServerPort() {
		return appServerPort;
	}

	public void setAppServerPort(String appServerPort) {
		this.appServerPort = appServerPort;
	}

	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public AppAddress getAppAddress() {
		return appAddress;
	}

	public void setAppAddress(AppAddress appAddress) {
		this.appAddress = appAddress;
	}
}
