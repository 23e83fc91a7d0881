/*
 * Rejects a license whose validity date comes before today's date.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * lic过期校验
 *
 */
public class ValidDateChecker implements CheckerInf {
	private PnxContext mContext;

	public ValidDateChecker(PnxContext context) {

		this.mContext = context;
	}

	/**
	 * 有效期校验
	 * 
	 * @throws PNXLicException
	 *             PNXLicException
	 */
	public final void check() throws PNXLicException {
		
		String validDate = mContext.getLicvalidDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date d = new Date();
		String currentDate = sdf.format(d);
		// The empty check comes before any parsing, so an empty date raises C0400020 instead of a
		// number format error.
		if(TextUtils.isEmpty(validDate)){
			throw new PNXLicException("C0400020");
		}
		// Both values are yyyyMMdd digit strings compared as integers, and for such strings
		// numeric order matches calendar order. Equal values pass, so the stored day itself is
		// still valid. A date with non-digit characters throws NumberFormatException.
		if(Integer.parseInt(currentDate)>Integer.parseInt(validDate)){
			MLog.e(LicUtil.TAG, "currentDate=>"+currentDate+",validDate=>"+validDate);
			throw new PNXLicException("C0400018");
		}
	}
}
