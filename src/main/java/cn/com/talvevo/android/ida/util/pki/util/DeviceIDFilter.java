package cn.com.talvevo.android.ida.util.pki.util;

/**
 * One source of the device id in a DevFilterChain: returns its id, or hands on to the chain.
 */
public interface DeviceIDFilter {

	String doFilter(DevFilterChain chain);
}
