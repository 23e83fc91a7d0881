/*
 * Sends a POST through HttpURLConnection and hands back the reply: httpsPost decodes the bytes
 * that request reads, and request maps each network failure to a NetException code. The single
 * shared instance holds no per-call state, so concurrent calls do not interfere.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * HTTPS POST on HttpURLConnection for UiasUtil, with HttpConnect's timeouts; it accepts only HTTP
 * 200. TLS uses the platform's default trust and host name checks.
 */
public class HttpURLConnectionClient {

	private static final String USER_AGENT = "Sample Http Client/Android";

	private static HttpURLConnectionClient instance = null;

	private HttpURLConnectionClient() {
	}

	/**
	 * Made lazily under the class lock, so two threads calling at once still get one instance.
	 */
	public static synchronized HttpURLConnectionClient getInstance() {
		if (instance == null) {
			instance = new HttpURLConnectionClient();
		}
		return instance;
	}

	/**
	 * POSTs a body (a form when no Content-Type header is given) and returns the reply as UTF-8 text,
	 * or null when the server did not answer 200.
	 */
	public String httpsPost(String url, Map<String, String> headers, String body) throws NetException {
		byte[] result = request(url, headers, body);
		// A non-200 answer arrives here as null and is passed on unchanged, without decoding.
		if (result == null) {
			return null;
		}
		try {
			return new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new NetException(NetExceptionDec.NE007);
		}
	}

	private byte[] request(String url, Map<String, String> headers, String body) throws NetException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// HttpConnect's defaults are in seconds, and multiplying by 1000 gives the
			// milliseconds the connection expects, so 30 becomes 30000.
			conn.setConnectTimeout(HttpConnect.DEF_CONNECTTIMEOUT * 1000);
			conn.setReadTimeout(HttpConnect.DEF_REQUESTTIMEOUT * 1000);
			conn.setRequestProperty("User-Agent", USER_AGENT);
			// Caller headers are set after User-Agent, so a header with that name replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// When the status is not 200, the reply body is not read and only the code is logged.
			if (code != HttpURLConnection.HTTP_OK) {
				MLog.e("jitrequest", url + " => HTTP " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads until the end of the stream in 4096-byte pieces, and the read timeout bounds
			// each wait.
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toByteArray();
		} catch (UnsupportedEncodingException e) {
			throw new NetException(NetExceptionDec.NE007, e);
		} catch (MalformedURLException e) {
			throw new NetException(NetExceptionDec.NE006, e);
		} catch (UnknownHostException e) {
			throw new NetException(NetExceptionDec.NE001, e);
		} catch (BindException e) {
			throw new NetException(NetExceptionDec.NE003, e);
		} catch (ConnectException e) {
			throw new NetException(NetExceptionDec.NE002, e);
		} catch (SocketTimeoutException e) {
			// The message text separates a connect timeout (NE004) from a read timeout, which
			// becomes NE005.
			if (TextUtils.equals("connect timed out", e.getMessage())) {
				throw new NetException(NetExceptionDec.NE004, e);
			}
			throw new NetException(NetExceptionDec.NE005, e);
		} catch (IOException e) {
			MLog.e("jitrequest", "IOException", e);
			throw new NetException(NetExceptionDec.NE000, e);
		} finally {
			// The disconnect runs after success, after a non-200 null return and after any
			// exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
