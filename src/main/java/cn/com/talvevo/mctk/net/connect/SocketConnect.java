/*
 * Sends a prepared message over a plain or TLS socket and collects the reply as bytes. The
 * one-argument connServer fills in HttpConnect's default timeouts and hands off to the
 * three-argument form, which connects, writes, reads to the end of the stream and closes the
 * socket.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Raw socket connector: writes the request body as it is (the caller builds the whole message,
 * headers included) to ip:port, over TLS when the mode is 1, and returns everything the server
 * sends until it closes the connection.
 */
public class SocketConnect implements IConnect {

	private static IConnect instance = null;

	private SocketConnect() {
	}

	/**
	 * Made lazily under the class lock, and the instance keeps no state between calls.
	 */
	public static synchronized IConnect getInstance() {
		if (instance == null) {
			instance = new SocketConnect();
		}
		return instance;
	}

	@Override
	public byte[] connServer(ConnectParam conParm) throws NetException {
		return connServer(conParm, HttpConnect.DEF_CONNECTTIMEOUT, HttpConnect.DEF_REQUESTTIMEOUT);
	}

	@Override
	public byte[] connServer(ConnectParam conParm, int connectTI, int responseTI) throws NetException {
		Socket socket = null;
		try {
			// Any mode other than 1 gives a plain socket, so mode 0 means an unencrypted
			// connection.
			socket = conParm.getMode() == 1 ? SSLSocketFactory.getDefault().createSocket() : new Socket();
			if (socket instanceof SSLSocket) {
				SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
				// Asks the TLS handshake to check the server certificate's identity the way HTTPS
				// does.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) socket).setSSLParameters(sslParams);
			}
			socket.connect(new InetSocketAddress(conParm.getIp(), conParm.getPort()), connectTI * 1000);
			socket.setSoTimeout(responseTI * 1000);
			OutputStream out = socket.getOutputStream();
			out.write(conParm.getBodyParams().getBytes("UTF-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// The loop ends only when the server closes its side. If the server stays open without
			// sending, the read timeout raises SocketTimeoutException and the call fails with
			// NE005.
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} catch (UnknownHostException e) {
			throw new NetException(NetExceptionDec.NE001, e);
		} catch (SocketTimeoutException e) {
			// A connect timeout and a read timeout both end here as NE005.
			throw new NetException(NetExceptionDec.NE005, e);
		} catch (IOException e) {
			MLog.e("SocketConnect", "IOException", e);
			// Every other I/O failure becomes NE010, including a refused connection or a failed
			// TLS handshake.
			throw new NetException(NetExceptionDec.NE010, e);
		} finally {
			if (socket != null) {
				try {
					// A failure to close is only logged, so it never hides the result or an
					// exception that is already being thrown.
					socket.close();
				} catch (IOException e) {
					MLog.e("SocketConnect", "close", e);
				}
			}
		}
	}
}
