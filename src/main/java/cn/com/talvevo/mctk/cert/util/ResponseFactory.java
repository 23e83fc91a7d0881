package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * Picks the reply filter: replies are encrypted ({"data":...}) when an encryption tag is set, as
 * the requests are, otherwise plain.
 */
public class ResponseFactory {

	public static IResponseFilter getInstance() {
		if (TextUtils.isEmpty(NetPropertiesUtil.getTag())) {
			return new NormalResponse();
		}
		return new DecResponseFilter();
	}
}
