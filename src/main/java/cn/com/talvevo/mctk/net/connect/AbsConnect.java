package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.utils.EncDataUtil;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import org.json.JSONObject;

public abstract class AbsConnect {
	//super proxy
	protected static int proxyPort;
	protected static String proxyName;
	protected static String mDomain;

	private static final String MCS_URL_508 = "api/mcs";
	private static final String DATA_TAG = "data";

	public final static void setProContext(String domain){
		AbsConnect.mDomain = domain;
	}

	public final static void setNetProxy(String ip,int port){
		AbsConnect.proxyName = ip;
		AbsConnect.proxyPort = port;
	}

	public final static String getUrl(String url){
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(mDomain)){
			if(url.startsWith("/")){
				sb.append(mDomain);
				sb.append(url);
			}else{
				sb.append(mDomain);
				sb.append("/");
				sb.append(url);
			}
		}else{
			sb.append(url);
		}

		return sb.toString();
	}

	/**
	 * The body to send to url. The URL always begins with the protocol, so a match is never at
	 * index 0: any URL containing the MCS marker, when an encryption tag is set, has its body
	 * encrypted with the tag, Base64-encoded and wrapped as {"data":"<base64>"} ("" when that
	 * fails). Any other body is sent as it is.
	 */
	protected static String mcsBody(String url, String body) {
		if (url.indexOf(MCS_URL_508) <= 0) {
			return body;
		}
		if (TextUtils.isEmpty(NetPropertiesUtil.getTag())) {
			MLog.i("jitrequest", "noencbody");
			return body;
		}
		MLog.i("jitrequest", "encbody");
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(DATA_TAG, Base64.encodeToString(EncDataUtil.encData(body.getBytes(), NetPropertiesUtil.getTag())));
			MLog.i("jitrequest", jsonObject.toString());
			return jsonObject.toString();
		} catch (Throwable e) {
			MLog.e("jitrequest", "encbody", e);
			return "";
		}
	}

}
