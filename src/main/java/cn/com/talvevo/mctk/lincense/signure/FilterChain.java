package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * The local licence filters in order.
 */
public interface FilterChain {

	/**
	 * Runs the next filter; false at the end of the chain.
	 */
	boolean doFilter() throws PNXLicException;
}
