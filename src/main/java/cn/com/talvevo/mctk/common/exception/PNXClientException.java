/*
 * Carries a string error code and description for client-side failures, with the message always
 * built as "[code] description". Constructors given only a code look the description up through
 * ExceptionCodeDec. The copy constructor reuses another exception's code and description and keeps
 * that exception as the cause.
 */
package cn.com.talvevo.mctk.common.exception;

import cn.com.talvevo.mctk.common.constant.ExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class PNXClientException extends Exception{

	private String errorCode;
	private String errorDesc;
	
	public PNXClientException(String errorCode){
		super("["+errorCode+"] "+ExceptionCodeDec.getDec(errorCode));
		this.errorCode = errorCode;
		this.errorDesc = ExceptionCodeDec.getDec(errorCode);
	}
	
	public PNXClientException(PNXClientException ex){
		super("["+ex.getErrorCode()+"] "+ex.getErrorDesc(),ex);
		this.errorCode = ex.getErrorCode();
		this.errorDesc = ex.getErrorDesc();
	}
	
	public PNXClientException(String errorCode,Throwable t){
		super("["+errorCode+"] "+ExceptionCodeDec.getDec(errorCode),t);
		this.errorCode = errorCode;
		this.errorDesc = ExceptionCodeDec.getDec(errorCode);
	}
	
	public PNXClientException(String errorCode,String errorDesc){
		super("["+errorCode+"] "+errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}
	
	public PNXClientException(String errorCode,String errorDesc,Throwable t){
		super("["+errorCode+"] "+errorDesc,t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorDesc() {
		// When the stored description is empty and a code is present, the description is looked up
		// again for the current code, so in that case setErrorCode also changes what this returns.
		if (TextUtils.isEmpty(errorDesc) && !TextUtils.isEmpty(errorCode)){
			return ExceptionCodeDec.getDec(errorCode);
		}
		return errorDesc;
	}
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
}
