/*
 * Sends requests described by a ConnectParam through one shared Apache HttpClient and returns the
 * response body as bytes, turning transport failures into NetException codes. Each connServer call
 * lazily builds the static client with plain and SSL schemes, timeouts, an optional proxy and the
 * retry handler. createHttpRequest then picks GET or POST, may encrypt the body for api/mcs URLs,
 * and adds headers. The static responseHandler reads the body of a 200 reply. The client, proxy
 * settings and extra headers are static state shared by every caller; timeouts and proxy are fixed
 * when the client is built and only change after abortConnection discards it.
 */
package cn.com.talvevo.mctk.net.connect;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.exception.NetExceptionDec;
import cn.com.talvevo.mctk.net.ssl.JitSSLSocketFactory;
import cn.com.talvevo.mctk.net.utils.EncDataUtil;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpConnect extends AbsConnect implements IConnect{

    private static final String TAG = HttpConnect.class.getName();

    private static final String USER_AGENT = "Sample Http Client/Android";

    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    /**
     * Seconds; newParams multiplies by 1000, so 40 becomes a 40000 ms connect timeout.
     */
    protected static int DEF_CONNECTTIMEOUT = 40;

    /**
     * Seconds of socket read timeout; 300 becomes 300000 ms in newParams.
     */
    protected static int DEF_REQUESTTIMEOUT = 300;

    private HttpConnect(){

    }

    /**
     * Built on the first connServer call and reused until abortConnection sets it back to null, so
     * the port and timeouts of the call that built it stay in force.
     */
    private static DefaultHttpClient httpClient = null;

    private static String proxyName;

    private static int proxyPort;

    /**
     * Only read inside createHttpClient, so a proxy set after the client exists has no effect
     * until the client is rebuilt.
     */
    public static void setProxy(String proxyName, int proxyPort) {
        HttpConnect.proxyName = proxyName;
        HttpConnect.proxyPort = proxyPort;
    }

    private static IConnect instance = null;

    /**
     * Static and shared by every request; createHttpRequest merges these entries into each
     * request's headers.
     */
    public static HashMap<String, String> otherHeader = null;
    /**
     * Synchronized so that concurrent first calls still produce a single instance.
     */
    public static synchronized IConnect getInstance(){
        if(instance == null){
            instance = new HttpConnect();
        }
        return instance;
    }

    /**
     * A repeated key replaces the earlier value, and the header then goes out on all later
     * requests.
     */
    public static void setOtherReqHeaderWithKey(String key,String value){
        if(otherHeader == null)
            otherHeader = new HashMap<String, String>();
        otherHeader.put(key, value);
    }

    /**
     * Uses the default 40 s connect and 300 s read timeouts. It returns null when the reply is not
     * 200 or has no entity, because responseHandler returns null rather than throwing.
     */
    @Override
    public byte[] connServer(ConnectParam conParm) throws NetException {
        MLog.i("jitrequest", conParm.toString());
        byte[] result = null;
        long a = System.currentTimeMillis();
        HttpRequestBase requset = null;
        try {
            // Has no effect once the client exists, so the timeouts here only matter on the first
            // call or after an abort.
            createHttpClient(conParm.getPort(),DEF_CONNECTTIMEOUT,DEF_REQUESTTIMEOUT);
            requset = createHttpRequest(conParm);
            result = httpClient.execute(requset, responseHandler);
        } catch (UnsupportedEncodingException e) {
            MLog.e(TAG, "UnsupportedEncodingException", e);
            throw new NetException(NetExceptionDec.NE007);
        } catch (ClientProtocolException e) {
            MLog.e(TAG, "ClientProtocolException", e);
            throw new NetException(NetExceptionDec.NE006);
        } catch (UnknownHostException e) {
            MLog.e(TAG, "UnknownHostException", e);
            throw new NetException(NetExceptionDec.NE001);
        } catch ( HttpHostConnectException e) {
            MLog.e(TAG, "HttpHostConnectException", e);
            throw new NetException(NetExceptionDec.NE002);
        } catch ( BindException e) {
            MLog.e(TAG, "BindException", e);
            throw new NetException(NetExceptionDec.NE003);
        } catch (ConnectTimeoutException e) {
            MLog.e(TAG, "ConnectTimeoutException", e);
            throw new NetException(NetExceptionDec.NE004);
        } catch (SocketTimeoutException e) {
            MLog.e(TAG, "SocketTimeoutException", e);
            throw new NetException(NetExceptionDec.NE005);
        } catch (Exception e) {
            MLog.e(TAG, "Exception", e);
            // Only this catch-all keeps the original exception as the cause; the specific branches
            // above map to fixed codes without it.
            throw new NetException(NetExceptionDec.NE000, e);
        } finally {
            // Runs on success and on failure. An abort also shuts down the shared connection
            // manager and clears the client, so the next call from any thread rebuilds it.
            if (conParm.isAbort()) {
                abortConnection(requset);
            }
        }
        long b = System.currentTimeMillis();
        MLog.d("HttpConnect.connServer END Time", b-a+"");
        return result;
    }
    /**
     * Same flow as the default overload, but connectTI and responseTI are in seconds and apply
     * only if this call creates the client.
     */
    @Override
    public byte[] connServer(ConnectParam conParm,int connectTI,int responseTI) throws NetException {

        byte[] result = null;
        HttpRequestBase requset = null;
        MLog.i("HttpConnect.connServer INPARAM: ", conParm.toString());
        long a = System.currentTimeMillis();
        try {
            createHttpClient(conParm.getPort(),connectTI,responseTI);
            requset = createHttpRequest(conParm);
            result = httpClient.execute(requset, responseHandler);
        } catch (UnsupportedEncodingException e) {
            MLog.e(TAG, "UnsupportedEncodingException", e);
            throw new NetException(NetExceptionDec.NE007);
        } catch (ClientProtocolException e) {
            MLog.e(TAG, "ClientProtocolException", e);
            throw new NetException(NetExceptionDec.NE006);
        } catch (UnknownHostException e) {
            MLog.e(TAG, "UnknownHostException", e);
            throw new NetException(NetExceptionDec.NE001);
        } catch ( HttpHostConnectException e) {
            MLog.e(TAG, "HttpHostConnectException", e);
            throw new NetException(NetExceptionDec.NE002);
        } catch ( BindException e) {
            MLog.e(TAG, "BindException", e);
            throw new NetException(NetExceptionDec.NE003);
        } catch (ConnectTimeoutException e) {
            MLog.e(TAG, "ConnectTimeoutException", e);
            throw new NetException(NetExceptionDec.NE004);
        } catch (SocketTimeoutException e) {
            MLog.e(TAG, "SocketTimeoutException", e);
            throw new NetException(NetExceptionDec.NE005);
        } catch (Exception e) {
            MLog.d(TAG, "Exception", e);
            throw new NetException(NetExceptionDec.NE000, e);
        } finally {
            if (conParm.isAbort()) {
                abortConnection(requset);
            }
        }

        long b = System.currentTimeMillis();
        MLog.d("HttpConnect.connServer END Time", b-a+"");
        return result;
    }

    /**
     * A null body yields a GET and any non-null body a POST. The returned request is not yet
     * executed.
     */
    private HttpRequestBase createHttpRequest(ConnectParam conParm)throws UnsupportedEncodingException {
        HttpRequestBase httpBase = null;
        String reqUrl = getUrl(conParm);
        MLog.i("HttpConnect Request URL1", reqUrl);
        if (conParm.getBodyParams() == null) {
            httpBase = new HttpGet(reqUrl);
        } else {
            httpBase = new HttpPost(reqUrl);
            // indexOf greater than zero matches the marker anywhere after the start; since the URL
            // starts with the protocol, any URL containing api/mcs qualifies.
            if(reqUrl.indexOf(MCS_URL_508)>0){
                // An empty tag sends the body as plain UTF-8 text. Otherwise the body's bytes are
                // passed with the tag to EncDataUtil.encData, Base64-encoded, and sent as
                // {"data":"..."}.
                if(TextUtils.isEmpty(NetPropertiesUtil.getTag())){
                    MLog.i("jitrequest", "noencbody");
                    ((HttpPost)httpBase).setEntity(new StringEntity(conParm.getBodyParams(), "UTF-8"));
                }else {
                    MLog.i("jitrequest", "encbody");
                    // Any failure while encrypting or building the JSON falls back to an empty
                    // body, so the request is still sent.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(DATA_TAG, Base64.encodeToString(EncDataUtil.encData(conParm.getBodyParams().getBytes(), NetPropertiesUtil.getTag())));
                        MLog.i("jitrequest", jsonObject.toString());
                        ((HttpPost)httpBase).setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
                    } catch (Throwable e) {
                        ((HttpPost)httpBase).setEntity(new StringEntity("", "UTF-8"));
                    }
                }
            }else {
                ((HttpPost)httpBase).setEntity(new StringEntity(conParm.getBodyParams(), "UTF-8"));
            }

        }
        // putAll below writes into the map returned by conParm, and a global entry overrides a
        // per-request header with the same key.
        Map<String, String> headerMap = conParm.getHeaderParams();

        if (otherHeader != null) {
            if (headerMap != null)
                headerMap.putAll(otherHeader);
            else
                headerMap = otherHeader;
        }

        if (headerMap != null) {
            Iterator<String> iter = headerMap.keySet().iterator();
            while (iter.hasNext()) {
                String name = iter.next();
                String headerText = headerMap.get(name);
                httpBase.addHeader(name, headerText);
            }
        }

        return httpBase;
    }

    private String getUrl(ConnectParam conParm){
        String protocol = HTTP;
        // mode 1 selects https
        if(conParm.getMode() == 1){
            protocol = HTTPS;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(conParm.getIp()).append(":").append(conParm.getPort()).append("/").append(getUrl(conParm.getPath()));
        return sb.toString();
    }

    /**
     * Synchronized so that concurrent callers see one client; it throws NE016 before creating
     * anything when no SSL factory is available.
     */
    private
    synchronized DefaultHttpClient createHttpClient(int port, int connectTI,int responseTI)throws NetException {
        if (httpClient == null) {
            MLog.i("http", "connectTime:" + connectTI + ",responseTime:" + responseTI);
            HttpParams hPramas = newParams(connectTI,responseTI);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Both schemes use the caller's port as their default, though the URL from getUrl
            // always names the port explicitly.
            schemeRegistry.register(new Scheme(HTTP,
                    PlainSocketFactory.getSocketFactory(), port));

            org.apache.http.conn.ssl.SSLSocketFactory sslFactory = null;
            sslFactory = JitSSLSocketFactory.getHttpSSLSocketFactory();
            if(sslFactory == null){
                MLog.e("httpclient","SSLSocketFactory = null.");
                throw new NetException(NetExceptionDec.NE016);
            }
            // Browser-compatible verification accepts wildcard certificates that match one or more
            // subdomain levels.
            sslFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme(HTTPS, sslFactory, port));

            // The thread-safe manager lets the one static client serve several threads at once.
            ClientConnectionManager manager = new ThreadSafeClientConnManager(
                    hPramas, schemeRegistry);

            httpClient = new DefaultHttpClient(manager, hPramas);
            // The proxy is used only when a name is set and the port is positive.
            if(!TextUtils.isEmpty(proxyName) && proxyPort>0){
                MLog.i("HttpeConnect", "--------proxyName:"+proxyName+",proxyPort:"+proxyPort);
                HttpHost proxy = new HttpHost(proxyName, proxyPort);
                httpClient.getParams().setParameter("http.route.default-proxy", proxy);
            }
            httpClient.setHttpRequestRetryHandler(requestRetryHandler);

            MLog.i("CREATE A NEW HTTPCLIENT", httpClient.toString());
        }
        return httpClient;
    }

    /**
     * Http新参数
     */
    private HttpParams newParams(int connectTI,int responseTI) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        HttpConnectionParams.setConnectionTimeout(params, connectTI * 1000);
        HttpConnectionParams.setSoTimeout(params, responseTI * 1000);
        // Waits at most 5000 ms for a pooled connection before failing.
        ConnManagerParams.setTimeout(params, 5000);
        return params;
    }

    /**
     * Shutting down the manager closes every pooled connection, including any in use by other
     * threads sharing the client.
     */
    private void abortConnection(HttpRequestBase requset) {
        if (requset != null) {
            requset.abort();
        }
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
        httpClient = null;
    }

    /**
     * Decides whether HttpClient re-executes a request after an I/O error. executionCount counts
     * attempts so far, so the third failure (count 3) always ends retrying.
     */
    private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
        public boolean retryRequest(IOException exception, int executionCount,
                                    HttpContext context) {

            MLog.e("jitrequest", "retryRequest exception =>\n"+exception.toString());
            MLog.e("jitrequest", "retryRequest executionCount =>"+executionCount);
            // Do not retry if over max retry count
            if (executionCount >= 3) {
                return false;
            }

            // 如果服务器丢掉了连接，那么就重试
            if (exception instanceof NoHttpResponseException) {
                return true;
            }

            // ssl异常不能重试
            if (exception instanceof SSLHandshakeException) {
                return false;
            }

            // Retries only when the message is exactly "connect timed out"; read timeouts with
            // other messages are not retried.
            if (exception instanceof SocketTimeoutException) {
                if(TextUtils.equals("connect timed out", exception.getMessage())){
                    return true;
                } else {
                    return false;
                }
            }

            if (exception instanceof ConnectTimeoutException) {
                return true;
            }

            // Reached for other I/O errors. A GET has no entity and is retried, while a POST
            // encloses one and is not.
            HttpRequest request = (HttpRequest) context
                    .getAttribute("http.request");
            // 如果请求被认为是幂等的，那么就重试
            boolean idempotent = (!(request instanceof HttpEntityEnclosingRequest));
            if (idempotent) {
                // Retry if the request is considered idempotent
                return true;
            }
            return false;
        }

    };

    /**
     * Turns any status other than 200, and a reply without an entity, into a null result instead
     * of an exception.
     */
    private static ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {

        @Override
        public byte[] handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            byte[] resultByte = null;
            HttpEntity entity = response.getEntity();
            // 检查返回状态是否为“200 ok”
            if (response.getStatusLine().getStatusCode() != 200) {
                MLog.e("jitrequest", response.getStatusLine().toString());
                return null;
            }
            if (entity != null) {
                resultByte = readResponse(entity.getContent());
                if(resultByte == null){
                    MLog.e("jitrequest", "resultInByte is null.");
                }
                return resultByte;
            }
            return null;
        }
    };

    /**
     * Lines are joined without their terminators, so a body "a\nb" becomes the bytes of "ab". Both
     * decoding and getBytes use the platform default charset.
     */
    private static byte[] readResponse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        StringBuffer sb = new StringBuffer();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString().getBytes();
    }
    /**
     * Marker checked in createHttpRequest to decide whether the POST body is encrypted.
     */
    private String MCS_URL_508 = "api/mcs";
    private String DATA_TAG = "data";
}
