/*
 * Checks a JSON response for an error and throws it as a PNXLicException that carries the
 * response's code and message. Null, empty or unparseable input returns without throwing. So does
 * a response missing either field, because either getString failure resets both values.
 */
package cn.com.talvevo.mctk.lincense.util;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import org.json.JSONObject;

/**
 * json解析类
 *
 */
public class JsonUtil {
	/**
	 * 解析返回的json，含错误码时抛出异常
	 * @param json json数据
	 * @throws PNXLicException PNXLicException
	 */
	public final static void parseJson(byte[] json)throws PNXLicException{
		if(json==null || json.length==0){
			return;
		}
		String retCode="";
		String errMsg="";
		String jsonStr=new String(json);
		if(TextUtils.isEmpty(jsonStr)){
			return;
		}
		try{
			JSONObject jsonObject=new JSONObject(jsonStr);
			retCode=jsonObject.getString("code");
			errMsg=jsonObject.getString("message");
		}catch(Throwable e){
			MLog.i("JsonUtil", "JsonUtil",e);
			retCode="";
			errMsg="";
		}
		// Only a non-empty code causes a throw. For example, {"code":"E1","message":"bad"} becomes
		// PNXLicException("E1","bad").
		if(!TextUtils.isEmpty(retCode)){
			throw new PNXLicException(retCode,errMsg);
		}
	}
}
