package cn.com.talvevo.mctk.net.executor;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.connect.HttpURLConnectionClient;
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
	 * Sends a request over HTTP(S) and returns the reply body, or null when the server did not
	 * answer 200.
	 */
	public static class HttpExecutor {

		public byte[] execute(ConnectParam param) throws NetException {
			return HttpURLConnectionClient.getInstance().connServer(param);
		}
	}
}
