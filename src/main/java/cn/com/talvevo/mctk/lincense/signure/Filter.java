package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * One step of the local licence filter chain.
 */
public interface Filter {

	/**
	 * @return true when the online check must follow
	 */
	boolean doFilter(FilterChain chain) throws PNXLicException;
}
