package cn.com.talvevo.mctk.lincense.exception;

import cn.com.talvevo.mctk.lincense.config.LicExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * lic异常封装类
 *
 */
public class PNXLicException extends Exception{
    private String errorCode = "";
    private String errorDesc = "";

    /**
     * 构造函数
     * @param errorCode 错误码
     */
    public PNXLicException(String errorCode){
        super("["+errorCode+"] " + LicExceptionCodeDec.getDec(errorCode));
        this.errorCode = errorCode;
        this.errorDesc = LicExceptionCodeDec.getDec(errorCode);
    }

    /**
     * 构造函数
     * @param exception 异常
     */
    public PNXLicException(PNXLicException exception){
    	super("["+exception.getErrorCode()+"] "+exception.getErrorDesc(),exception);
    	this.errorCode = exception.getErrorCode();
        this.errorDesc = exception.getErrorDesc();
    }

    /**
     * 构造函数
     * @param errorCode 错误码
     * @param throwable 堆栈信息
     */
    public PNXLicException(String errorCode, Throwable throwable){
    	super("["+errorCode+"] " + LicExceptionCodeDec.getDec(errorCode),throwable);
    	this.errorCode = errorCode;
    	this.errorDesc = LicExceptionCodeDec.getDec(errorCode);
    	
    }


    /**
     * 构造函数
     * @param errorCode 错误码
     * @param errorDesc 错误描述
     */
    public PNXLicException(String errorCode, String errorDesc) {
        super("["+errorCode+"] " + errorDesc);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    /**
     * 构造函数
     * @param errorCode 错误码
     * @param errorDesc 错误描述
     * @param throwable 堆栈信息
     */
    public PNXLicException(String errorCode, String errorDesc, Throwable throwable) {
        super("["+errorCode+"] " + errorDesc, throwable);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    /**
     * 获取错误码
     * @return errorCode 错误码
     */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 设置错误码
	 * @param errorCode 错误码
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 获取错误描述
	 * @return 错误描述
	 */
	public String getErrorDesc() {
		if(TextUtils.isEmpty(this.errorDesc)){
			if(!TextUtils.isEmpty(this.errorCode)){
				return LicExceptionCodeDec.getDec(this.errorCode);
			}
		}
		return errorDesc;
	}

	/**
	 * 设置错误描述
	 * @param errorDesc 错误描述
	 */
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
	


}
