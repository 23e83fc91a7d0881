/*
 * Reads the license data's custom "type" value and only accepts licenses of type "local". For such
 * a license it compares an expiry stored in seconds with the current time. It returns true to stop
 * when the type is not local or the expiry has passed, and otherwise continues down the chain.
 * License parsing errors become C0400022 with the library message.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.license.IDAFormula;
import cn.com.talvevo.license.LicenseException;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * lic本地过滤器
 *
 */
public class LocalTypeFilter implements Filter {
	private PnxContext mContext;

	public LocalTypeFilter(PnxContext context) {
		this.mContext = context;
	}

	public boolean doFilter(FilterChain chain) throws PNXLicException {
		IDAFormula ida;
		try {
			ida = IDAFormula.getInstance(mContext.getLicData());
			String local = ida.getCustomValue("type");
			MLog.i(LicUtil.TAG, "local=>" + local);
			if("local".equalsIgnoreCase(local)){
				String time = ida.getSystemValue3();
				MLog.i(LicUtil.TAG, "time=>" + time);
				// The literal text "null", in any case, means there is no expiry, so the chain
				// simply continues.
				if (!"null".equalsIgnoreCase(time)) {
					// The stored value is in seconds and is multiplied by 1000 to get
					// milliseconds, so 1700000000 becomes 1700000000000 for comparison with
					// currentTimeMillis. A non-numeric value throws NumberFormatException, which
					// this method does not catch.
					long validtime = Long.parseLong(time) * 1000l;
					MLog.i(LicUtil.TAG, "validTime=>" + validtime);
					long nowtime = System.currentTimeMillis();
					MLog.i(LicUtil.TAG, "nowtime=>" + nowtime);
					if (nowtime > validtime) {
						MLog.e(LicUtil.TAG, "nowtime>validtime");
						return true;
					}
					else{
						return chain.doFilter();
					}
				}
				else{
					return chain.doFilter();
				}
			}
			else{
				return true;
			}
		} catch (LicenseException e) {
			MLog.e(LicUtil.TAG, "doFilter", e);
			throw new PNXLicException("C0400022", e.getMessage(),
					e);
		}
	}

}
