package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Web service connector: POSTs the SOAP envelope in the request body as text/xml and returns the
 * reply text (null when the server did not answer 200). The request's mode picks http or https.
 */
public class WsConnectFactory {

	private static final WsConnectFactory INSTANCE = new WsConnectFactory();

	public static WsConnectFactory getConnect(int mode) {
		return INSTANCE;
	}

	public String requestService(ConnectParam conParm) throws NetException {
		return toText(HttpConnect.getInstance().connServer(soap(conParm)));
	}

	/**
	 * @param timeout connect and read timeout in seconds
	 */
	public String requestService(ConnectParam conParm, int timeout) throws NetException {
		return toText(HttpConnect.getInstance().connServer(soap(conParm), timeout, timeout));
	}

	private ConnectParam soap(ConnectParam conParm) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml;charset=UTF-8");
		if (conParm.getHeaderParams() != null) {
			headers.putAll(conParm.getHeaderParams());
		}
		conParm.setHeaderParams(headers);
		return conParm;
	}

	private String toText(byte[] reply) throws NetException {
		try {
			return reply == null ? null : new String(reply, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NetException(NetExceptionDec.NE007);
		}
	}
}
