package cn.com.talvevo.mctk.net.executor;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.connect.HttpConnect;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * Executors of the toolkit's requests.
 */
public class NetExecutors {

	private static final HttpExecutor HTTP_EXECUTOR = new HttpExecutor();

	public static HttpExecutor getHttpExecutor() {
		return HTTP_EXECUTOR;
	}

	/**
	 * Sends a request over HTTP(S) with HttpConnect and returns the reply body, or null when the
	 * server did not answer 200. HttpConnect puts a '/' before the path, so a path given with its
	 * own ("/clientAsk") loses it here rather than go out as "//clientAsk".
	 */
	public static class HttpExecutor {

		public byte[] execute(ConnectParam param) throws NetException {
			if (param.getPath().startsWith("/")) {
				param.setPath(param.getPath().substring(1));
			}
			return HttpConnect.getInstance().connServer(param);
		}
	}
}
