package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;

/**
 * Web service (SOAP) connector: replies as bytes or as text, with an optional timeout.
 */
public abstract class SoapConnectService implements IConnect {

	/**
	 * @param timeout connect and read timeout in seconds
	 */
	public abstract byte[] connServer(ConnectParam conParm, int timeout) throws NetException;

	public abstract String connServerStr(ConnectParam conParm) throws NetException;

	public abstract String connServerStr(ConnectParam conParm, int timeout) throws NetException;
}
