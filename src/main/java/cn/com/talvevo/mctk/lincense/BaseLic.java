/*
 * Drives license verification. check() first runs a local filter chain, and only if it returns
 * true does it go on to a server check using the address stored in the context. check(ip, port)
 * does its work only while isL is true: it verifies a stored license when one exists, and
 * otherwise validates the address and downloads a license. Subclasses supply those steps. Failures
 * come out as PNXLicException codes named after LicExceptionCodeDec constants, or as NetException.
 */
package cn.com.talvevo.mctk.lincense;

import android.os.Looper;

import cn.com.talvevo.mctk.lincense.config.LicExceptionCodeDec;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.signure.LicFilterChain;
import cn.com.talvevo.mctk.lincense.signure.LocalTypeFilter;
import cn.com.talvevo.mctk.lincense.signure.SystemFilter;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;

public abstract class BaseLic {
	protected PnxContext mContext;
	/**
	 * True means verification is still pending. check(ip, port) clears it only after a full pass,
	 * so a thrown exception leaves it set and the next call tries again.
	 */
	protected boolean isL = true;
	
	public final void check() throws PNXLicException, NetException {
		// 本地过滤器校验
		LicFilterChain chain = new LicFilterChain();
		chain.addFilter(new SystemFilter(mContext));
		chain.addFilter(new LocalTypeFilter(mContext));
		// The result decides whether the server check runs; false ends check() without contacting
		// the server.
		boolean isServCheck = chain.doFilter();
		MLog.e(LicUtil.TAG, "isServCheck=>"+isServCheck);
		if (isServCheck) {
			// 如果是从本地通过过滤器,则再进行网络校验
			servCheck();
		}
	}
	
	public final void check(String ip, int port)
			throws PNXLicException, NetException {
		MLog.i(LicUtil.TAG, "isL:"+isL);
		if (isL) {
			// 判断当前函数有没有在主线程中运行,如果在主线程中运行,则报错!
			if (Looper.myLooper() == Looper.getMainLooper()) {
				MLog.e(LicUtil.TAG, "------->"+LicExceptionCodeDec.C0400015.name());
				throw new PNXLicException(LicExceptionCodeDec.C0400015.name());
			}
			
			if (isExistLic()) {
				MLog.i(LicUtil.TAG, "-----L-----------");
				verifyLic();
			} else {
				MLog.i(LicUtil.TAG, "-----N-----------");
				verifyParam(ip ,port);
				downLoadLic(ip, port);
			}
			
			// 校验完成，后续调用不再重复校验
			isL = false;
		}
	}
	
	/**
	 * 初始化方法
	 * @throws PNXLicException
	 * @throws NetException 
	 */
	private void servCheck() throws PNXLicException, NetException{
		try {
			String ip = mContext.getLicIP();
			// parseInt throws NumberFormatException on non-numeric text, and that propagates
			// unchanged because only PNXLicException and NetException are caught below.
			int port = Integer.parseInt(mContext.getLicPort());
			
			check(ip ,port);
		} catch (PNXLicException e) {
			// An empty address (C0400000) or a non-positive port (C0400001) taken from the stored
			// settings is reported as C0400016, telling the caller to register first. Every other
			// code is rethrown as is.
			if (LicExceptionCodeDec.C0400000.name().equals(e.getErrorCode())||
					LicExceptionCodeDec.C0400001.name().equals(e.getErrorCode())) {
				throw new PNXLicException(LicExceptionCodeDec.C0400016.name());
			}
			
			throw e;
		} catch (NetException e) {
			throw e;
		}
	}
	
	/** 本地检查 */
	/** 是否存在lic文件,只判断是否存在*/
	abstract boolean isExistLic();
	
	/** 依次执行本地校验器 */
	abstract boolean verifyLicSingure2Date() throws PNXLicException;

	/** 1.验证lic的签名 */
	/** 解析本地的lic数据,并判断是否可用 */
	abstract void verifyLic() throws PNXLicException;
	
	/** 联网验证 */
	/** 1.验证网络名 2.验证网络端口 */
	abstract void verifyParam(String ip ,int port) throws PNXLicException;
	
	/** 1.创建请求业务正文 2.联网获得返回报文 3.验证应答业务不为空 4.根据返回码判断成功还是失败 5.验证lic的签名 */
	abstract void downLoadLic(String ip ,int port) throws NetException, PNXLicException;
}
