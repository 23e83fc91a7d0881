package cn.com.talvevo.android.ida.util.pki.util;

/**
 * A chain of device-id filters.
 */
public interface DevFilterChain {

	/** The id of the next filter of the chain, or "" when no filter is left. */
	String execute();
}
