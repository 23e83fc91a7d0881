package cn.com.talvevo.mctk.crypto.exception;

import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * 密码模块异常类
 */
public class PNXCryptoException extends Exception{

	/**
	 * 异常错误码
	 */
	private String errorCode;
	/**
	 * 异常错误描述
	 */
	private String errorDesc;

	/**
	 * 该构函数接受一个错误代号参数<code>errorCode</code> <br>
	 * 错误描述通过错误代号在CryptoExceptionCodeDec枚举类中获取
	 * 
	 * @param errorCode
	 *            错误代号
	 */
	public PNXCryptoException(String errorCode) {
		// errorCode must be a CryptoExceptionCodeDec constant name, otherwise the lookup throws
		// while this exception is being built.
		super("[" + errorCode + "] "
				+ CryptoExceptionCodeDec.getDec(errorCode));
		this.errorCode = errorCode;
		this.errorDesc = CryptoExceptionCodeDec.getDec(errorCode);
	}

	/**
	 * 该构造函数接受一个PNXCryptoException异常参数<code>e</code> <br>
	 * 错误代号以及错误描述的设置 由参数异常得到
	 * 
	 * @param e
	 *            PNXCryptoException异常
	 */
	public PNXCryptoException(PNXCryptoException e) {
		// Code and description are copied from e, and e is kept as the cause.
		super("[" + e.getErrorCode() + "] " + e.getErrorDesc(), e);
		this.errorCode = e.getErrorCode();
		this.errorDesc = e.getErrorDesc();
	}

	/**
	 * 该构函数接受一个错误代号参数<code>errorCode</code>一个异常参数<code>t</code> <br>
	 * 错误描述通过错误代号在CryptoExceptionCodeDec枚举类中获取
	 * 
	 * @param errorCode
	 *            错误代号
	 * @param t
	 *            异常参数 <br>
	 */
	public PNXCryptoException(String errorCode, Throwable t) {
		super("[" + errorCode + "] "
				+ CryptoExceptionCodeDec.getDec(errorCode), t);
		this.errorCode = errorCode;
		this.errorDesc = CryptoExceptionCodeDec.getDec(errorCode);
	}

	/**
	 * 该构函数接受一个错误代号参数<code>errorCode</code>以及错误描述<code>errorDesc</code> <br>
	 * 
	 * @param errorCode
	 *            错误代号
	 * @param errorDesc
	 *            错误描述 <br>
	 */
	public PNXCryptoException(String errorCode, String errorDesc) {
		// The description is used as given with no enum lookup, so any code string is accepted.
		super("[" + errorCode + "] " + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public PNXCryptoException(String errorCode, String errorDesc, Throwable t) {
		super("[" + errorCode + "] " + errorDesc, t);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	/**
	 * 返回密码模块异常的错误代号
	 * 
	 * @return 错误代号
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * 设置密码模块异常的错误代号
	 * 
	 * @param errorCode 错误代号
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * 返回密码模块异常的错误描述
	 * 
	 * @return 错误描述
	 */
	public String getErrorDesc() {
		// An empty description falls back to the enum text for the code. That lookup throws if the
		// code is not a constant name, for example after setErrorCode. When both are empty, the
		// empty or null description is returned.
		if (TextUtils.isEmpty(errorDesc)) {
			if (!TextUtils.isEmpty(errorCode)) {
				return CryptoExceptionCodeDec.getDec(errorCode);
			} else {
				return errorDesc;
			}
		} else {
			return errorDesc;
		}
	}

	/**
	 * 设置密码模块异常的错误描述
	 * 
	 * @param errorDesc 错误描述
	 */
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

}
