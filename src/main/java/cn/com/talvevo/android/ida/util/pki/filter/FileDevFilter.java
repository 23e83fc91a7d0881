/*
 * One link of a device-id filter chain. It returns the id held by the given PropertiesUtil, and
 * only when that id is null or empty does it ask the chain for the next filter's result.
 */
package cn.com.talvevo.android.ida.util.pki.filter;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.util.DevFilterChain;
import cn.com.talvevo.android.ida.util.pki.util.DeviceIDFilter;
import cn.com.talvevo.android.ida.util.pki.util.PropertiesUtil;

/**
 * The device id stored earlier in dev.properties; without one the chain goes on.
 */
public class FileDevFilter implements DeviceIDFilter {

	private final PropertiesUtil propertiesUtil;

	public FileDevFilter(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	@Override
	public String doFilter(DevFilterChain chain) {
		String result = propertiesUtil.getDevID();
		if (TextUtils.isEmpty(result)) {
			result = chain.execute();
		}
		return result;
	}
}
