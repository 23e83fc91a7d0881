/*
 * Passes a plain response through: null check, then UTF-8 decoding, with no decryption.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

/**
 * @description 普通返回结果过滤器
 */
public class NormalResponse extends BaseResponse {
	@Override
	public String getBodey(byte[] data) throws PNXCertException {
		isNUll(data);
		return print2getJson(data);
	}

}
