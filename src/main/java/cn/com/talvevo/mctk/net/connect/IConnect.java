package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * A way to send a request to a server; the reply body, or null when the server did not answer
 * with success.
 */
public interface IConnect {

	byte[] connServer(ConnectParam conParm) throws NetException;

	/**
	 * @param connectTI connect timeout in seconds
	 * @param responseTI read timeout in seconds
	 */
	byte[] connServer(ConnectParam conParm, int connectTI, int responseTI) throws NetException;
}
