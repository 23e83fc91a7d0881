/*
 * Base for response filters: rejects a null body and decodes bytes as UTF-8 text, mapping both
 * failures to code C0100133.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.log.config.MLog;

public abstract class BaseResponse implements IResponseFilter {
	/**
	 * Only null is rejected; an empty array passes and decodes to empty text.
	 */
	public void isNUll(byte[] data) throws PNXCertException {
		if(data==null){
			throw new PNXCertException("C0100133");
		}
	}
	public String print2getJson(byte[] data) throws PNXCertException{
		String outJson;
		try {
			outJson = new String(data, "UTF-8");
			// The decoded text is also logged.
			MLog.i("BaseResponse", "dec outJson:" + new String(data, "UTF-8"));
		} catch (Throwable e) {
			MLog.e("BaseResponse" ,"outJson", e);
			 throw new PNXCertException("C0100133","数据错误");
		}
		return outJson;
	}
}
