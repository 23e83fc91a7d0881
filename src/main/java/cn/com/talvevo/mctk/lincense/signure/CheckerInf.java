package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * A licence check; it throws when the licence does not pass.
 */
public interface CheckerInf {

	void check() throws PNXLicException;
}
