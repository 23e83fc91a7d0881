/*
 * Unwraps an encrypted response: the body's JSON "data" string is Base64-decoded, decrypted by
 * EncUtil.decData and decoded again as UTF-8.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.log.config.MLog;

import org.json.JSONObject;

/**
 * @description 解密返回结果过滤器
 */
public class DecResponseFilter extends BaseResponse {
	@Override
	public String getBodey(byte[] data) throws PNXCertException {
		isNUll(data);
		String outJson = print2getJson(data);
		String iRetJson;
		try {
			// Invalid JSON or a missing data field is reported as C0100133.
			iRetJson = new JSONObject(outJson).getString("data");
		} catch (Throwable e) {
			MLog.e("DecResponseFilter" ,"getBodey", e);
			 throw new PNXCertException("C0100133","json转换异常");
		}
		try {
			// A Base64 or decryption failure becomes C0100133.
			byte[] retJson = EncUtil.decData(Base64.decode(iRetJson));
			 outJson = print2getJson(retJson);
		} catch (Throwable e) {
			MLog.e("DecResponseFilter" ,"getBodey", e);
			 throw new PNXCertException("C0100133","解密失败");
		}
		return outJson;
	}
}
