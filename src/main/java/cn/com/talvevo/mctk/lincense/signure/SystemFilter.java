/*
 * Admits a license only when its first system value equals the SYSTEM constant, and then passes
 * control down the chain. Missing license bytes return true without throwing. A mismatched value
 * throws C0400021, and license parsing errors become C0400022 with the library message.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.license.IDAFormula;
import cn.com.talvevo.license.LicenseException;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * 设备使用过滤
 *
 */
public class SystemFilter implements Filter {
	private final String SYSTEM="JIT MCTK";

	private PnxContext mContext;

	public SystemFilter(PnxContext context) {
		this.mContext = context;
	}

	public boolean doFilter(FilterChain chain) throws PNXLicException {
		byte[] lic = mContext.getLicData();
		// With no license bytes, the method returns true and later filters are not consulted.
		if (lic == null) {
			MLog.e(LicUtil.TAG, "lic文件不存在");
			return true;
		}
		IDAFormula ida;
		try {
			ida = IDAFormula.getInstance(lic);
			if(SYSTEM.equals(ida.getSystemValue1())){
				return chain.doFilter();
			}
			else{
				throw new PNXLicException("C0400021");
			}
		} catch (LicenseException e) {
			MLog.e(LicUtil.TAG, "doFilter", e);
			throw new PNXLicException("C0400022", e.getMessage(),
					e);
		}
	}

}
