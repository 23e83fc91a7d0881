/*
 * Base for connectors, keeping a static domain and proxy shared by every subclass. getUrl uses the
 * domain to turn relative paths into full URLs.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.os.util.TextUtils;

public abstract class AbsConnect {
	//super proxy
	protected static int proxyPort;
	protected static String proxyName;
	protected static String mDomain;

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

}
