/*
 * Builds the list of license checkers from the validity date and signature held in the context.
 * The two values must be present together: if only one is empty, the method logs and throws, using
 * a separate code for each case. When both are present it returns a signature checker followed by
 * a date checker. When both are empty it returns null, so callers must handle a null list.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建校验器工厂
 *
 */
public class CheckerFactory {

	/**
	 * 获取校验list
	 * @param context pnxcontext
	 * @return  List
	 * @throws PNXLicException PNXLicException
	 */
	public static final List<CheckerInf> getCheckerList(PnxContext context)throws PNXLicException{
		String validDate=context.getLicvalidDate();
		String signure=context.getLicSignure();
		//有效期不为空而签名为空，抛出异常
		if(!TextUtils.isEmpty(validDate) && TextUtils.isEmpty(signure)){
			MLog.e(LicUtil.TAG, "C0400019");
			throw new PNXLicException("C0400019");
		}
		//签名不为空而有效期为空，抛出异常
		if(TextUtils.isEmpty(validDate) && !TextUtils.isEmpty(signure)){
			MLog.e(LicUtil.TAG, "C0400020");
			throw new PNXLicException("C0400020");
		}
		// The signature checker is added first, so a caller that calls check on each entry in
		// order verifies the signature before it compares the date.
		if(!TextUtils.isEmpty(validDate) && !TextUtils.isEmpty(signure)){
			List<CheckerInf> checkerList =new ArrayList<CheckerInf>();
			checkerList.add(new SignatureChecker(context));
			checkerList.add(new ValidDateChecker(context));
			return checkerList;
		}
		return null;
	}
}
