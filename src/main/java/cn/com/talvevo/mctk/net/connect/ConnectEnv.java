/*
 * Static entry points that push network settings into shared connector state: HTTP timeouts, the
 * base domain, the proxy, and certificate checking for JitSSLSocketFactory.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ssl.JitSSLSocketFactory;
import cn.com.talvevo.mctk.net.utils.KeyStoreUtils;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * 参数设置类
 *
 */
public class ConnectEnv {
	
	/**
	 * requestTime becomes the connect timeout and responseTime the request timeout.
	 */
	public final static void setEnv(int requestTime,int responseTime){
		HttpConnect.DEF_CONNECTTIMEOUT = requestTime;
		HttpConnect.DEF_REQUESTTIMEOUT = responseTime;
	}
	
	public final static void setDomain(String domain){
		AbsConnect.setProContext(domain);
	}
	
	public final static void setProxy(String ip , int port){
		AbsConnect.setNetProxy(ip, port);
	}
	
	/**
	 * Turning the check on loads the trust certs only when none are held yet. Turning it off
	 * clears them, so the next enable reloads them.
	 */
	public final static void setPkiCheck(PnxContext ctx,boolean isCheck) {
		MLog.e("httpclient", "isCheck = >" + isCheck);
		JitSSLSocketFactory.checked = isCheck;
		if (isCheck) {
			if (JitSSLSocketFactory.trustCerts == null || JitSSLSocketFactory.trustCerts.size() == 0) {
				JitSSLSocketFactory.trustCerts = KeyStoreUtils.getTrustCerts(ctx);
			}

		} else {
			JitSSLSocketFactory.trustCerts = null;

		}
	}

}
