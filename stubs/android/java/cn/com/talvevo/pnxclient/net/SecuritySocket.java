// Stand-in for the native SecuritySocket of the client toolkit (cn.com.talvevo.pnxclient.net), a JNI
// library that no registry serves: the forward (TLS) local proxy towards the gateway. There is no native library
// here, so no proxy can be made: doInit() gives the null handle 0 and getErrorMsg() says why.
package cn.com.talvevo.pnxclient.net;

/**
 * Native forward (TLS) local proxy (stand-in without its native library).
 */
public class SecuritySocket {

	private static final String NO_LIBRARY = "native library of SecuritySocket is not present";

	/**
	 * @return a proxy handle; 0, as the native library is not there
	 */
	public long doInit() {
		return 0;
	}

	public void setAppInfo(long handle, String token, String alias, int transMode, int protocolType) {
	}

	/**
	 * Passes the application attributes to the proxy; nothing to pass them to here.
	 */
	public void setAppAttributes(long handle, String attributes) {
	}

	/**
	 * @return the local proxy address; null, as no proxy can be made without the native library
	 */
	public String createLocalServer(long handle, String gwAddress, String gwPort, String appAddress, String appPort) {
		return null;
	}

	public String getErrorMsg(long handle) {
		return NO_LIBRARY;
	}

	/**
	 * @return -1: there is no proxy to close
	 */
	public int closeLocalServer(long handle, String localServer) {
		return -1;
	}

	public void disInit(long handle) {
	}
}
