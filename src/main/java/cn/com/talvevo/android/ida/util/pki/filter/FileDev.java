/*
 * A device-id source that passes every call on to the given PropertiesUtil and adds no fallback of
 * its own.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import cn.com.talvevo.android.ida.util.pki.util.PropertiesUtil;

/**
 * The device id stored earlier in dev.properties.
 */
public class FileDev implements DevInf {

	private final PropertiesUtil propertiesUtil;

	public FileDev(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	@Override
	public String getDevID() {
		return propertiesUtil.getDevID();
	}
}
