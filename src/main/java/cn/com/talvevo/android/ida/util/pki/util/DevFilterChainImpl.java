package cn.com.talvevo.android.ida.util.pki.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs device-id filters in the order they were added until one gives an id.
 */
public class DevFilterChainImpl implements DevFilterChain {

	private final List<DeviceIDFilter> filters = new ArrayList<DeviceIDFilter>();

	private int next = 0;

	public void add(DeviceIDFilter filter) {
		filters.add(filter);
	}

	@Override
	public String execute() {
		if (next >= filters.size()) {
			return "";
		}
		return filters.get(next++).doFilter(this);
	}
}
