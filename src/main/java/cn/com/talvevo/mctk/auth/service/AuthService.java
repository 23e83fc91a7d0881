/*
 * Runs a client's login and session work against a gateway and an identity service over HTTP,
 * sending each request through NetExecutors with a ConnectParam. The gateway flow first asks for a
 * challenge string (askGWServer or askIAMServer), then authenticates. A successful authentication
 * stores its result in authResult. Later calls that read the token or the app list from that
 * stored result (qrAuthorize, logout(), checkToken, createAppProxyService) therefore need an
 * authentication first. The gateway address and port live in fields filled by the constructor, the
 * setters or the ask methods. The static SSL mode is shared by every instance, and both proxy
 * services are created on first use.
 */
package cn.com.talvevo.mctk.auth.service;

import cn.com.talvevo.mctk.auth.constant.CheckTokenExceptionDec;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;
import cn.com.talvevo.mctk.auth.netConfig.IAMResponseParse;
import cn.com.talvevo.mctk.auth.pojo.AddPwdRequest;
import cn.com.talvevo.mctk.auth.pojo.AppAddress;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IAMAskInfo;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthRequest;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthResponse;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.IdentityRequest;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppRequest;
import cn.com.talvevo.mctk.auth.pojo.PortScope;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.auth.pojo.SMSRequest;
import cn.com.talvevo.mctk.auth.pojo.Uap_Ids;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 认证核心类
 *
 */
public class AuthService {


	/** 认证结果 */
	private AuthResult authResult;

	/**
	 * Created on first use by either createAppProxyService overload and then reused;
	 * closeAppProxyService throws while it is still null.
	 */
	private ForwardProxyService proxyService;
	
	//gm ssl
	private GMSSLProxyService gmSSLProxyService;
	
	/**
	 * Host used by every gateway call that takes no explicit address; askGWServer and askIAMServer
	 * both overwrite it, so after askIAMServer the gateway calls go to the IAM host.
	 */
	private String strGWIP;
	/**
	 * Defaults to 443 until a constructor, setter or ask method replaces it.
	 */
	private int gwPort = 443;
	
	/**
	 * One-entry cache: findApp and findRealApp return it unchanged when its recorded address and
	 * port equal the ones asked for, skipping the scan of the app list.
	 */
	private AppInfo selectedAppInfo = null;
	/**
	 * Static, so a change made through one instance or through setsslmode is seen by all of them;
	 * it starts at 1, and several methods pass a literal 1 instead of reading it.
	 */
	private static int sslmode=1;
	 /**
	  * Changes the mode for every instance, but a later no-arg constructor replaces it again with
	  * the configured value unless reading that value fails.
	  */
	 public static void setsslmode(int extSSlMode){
	 	MLog.e("initSSLMode", "extSSlMode=>"+extSSlMode);
	 	sslmode=extSSlMode;
	 }

	/**
	 * Loads the SSL mode from properties but sets no gateway address, so askGWServer or the
	 * setters must run before authGWServer, logout or qrAuthorize can reach a host.
	 */
	public AuthService(){
		initSSLMode();
	}
	
	/**
	 * Unlike the no-arg constructor this does not reload the SSL mode, so the static value keeps
	 * whatever was last set.
	 */
	public AuthService(String strGWIP,
			int gwPort){
		this.strGWIP = strGWIP;
		this.gwPort = gwPort;
	}

	/**
	 * 询问服务
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param strGWIP
	 * @param gwPort
	 * @return 返回认证原文
	 * @throws PNXAuthClientException
	 */
	public String askGWServer(String strGWIP, int gwPort) throws Exception {
		long beginTime = System.currentTimeMillis();

		// Stores the address and port so that the following authGWServer, logout and proxy calls,
		// which use the fields, talk to the same gateway.
		this.strGWIP = strGWIP;
		this.gwPort = gwPort;
		MLog.i("AskGWServer INPARAM: ", "gw_ip="+strGWIP+", "+"gw_port="+gwPort);
		
		// Uses the shared SSL mode, unlike the identity-service calls, which mostly pass mode 1.
		ConnectParam param = new ConnectParam(strGWIP, gwPort, "/clientAsk",sslmode);
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "clientAskService");
		param.setHeaderParams(headerParams);
		param.setAbort(false);
		
		byte[] ret = NetExecutors.getHttpExecutor().execute(param);
		// A null reply from the executor is treated as a failure rather than an empty answer.
		if(null==ret){
			throw new PNXAuthClientException("C0200501");
		}
		MLog.i("AskGWServer OUTPARAM: ", new String(ret,"UTF-8"));
		AskInfo ask = GwReponseParse.getAskInfo(ret);
		// The gateway signals success only with error code "0"; for example code "7" with message
		// "busy" throws with the text "[7] busy".
		if(null==ask){
			throw new PNXAuthClientException("C0200501");
		}else if(!"0".equals(ask.getErrorcode())){
			String g_msg = "["+ask.getErrorcode()+"] "+ask.getErrormsg();
			throw new PNXAuthClientException("C0200501", g_msg);
		}
		MLog.i("askGWServer", "END Time:"+ (System.currentTimeMillis() - beginTime));
		// The returned value is the original text from the certificate plugin; fetchOriginal
		// throws if it is absent.
		return fetchOriginal(ask);
	}

	/**
	 * 认证服务，使用其他认证插件
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param authreq
	 * @return 返回认证结果
	 * @throws PNXAuthClientException
	 */
	public AuthResult authGWServer(AuthRequest authreq) throws Exception {
		// Passing null means no extra headers are added to the login request.
		return authGWServer(authreq, null);
	}
	
	/**
	 * 认证服务，使用其他认证插件
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param authreq
	 * @return 返回认证结果
	 * @throws PNXAuthClientException
	 */
	public AuthResult authGWServer(AuthRequest authreq,HashMap<String,String> attrs) throws Exception {
		long beginTime = System.currentTimeMillis();
		// Every request field travels as an HTTP header; the body is left empty.
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "clientLoginService");
		headerParams.put("authmode", authreq.getAuthmode());
		headerParams.put("ALGID", authreq.getALGID());
		headerParams.put("SIGNALGID", authreq.getSIGNALGID());
		headerParams.put("CERTB64", authreq.getCERTB64());
		headerParams.put("SIGNDATA", authreq.getSINGDATA());
		headerParams.put("ORIGINAL", authreq.getORIGINAL());
		headerParams.put("clientip", authreq.getClientip());
		headerParams.put("CustomAttributes", authreq.getCustomAttributes());

		// The hardware fingerprint header is sent only when it is non-empty, so the gateway never
		// sees an empty value for it.
		if (!TextUtils.isEmpty(authreq.getHardwarefinger())) {
			headerParams.put("hardwarefinger", authreq.getHardwarefinger());
		}
		// putAll runs after the fixed headers, so an entry in attrs with the same key, for example
		// "authmode", replaces the value taken from authreq.
		if (attrs != null){
			headerParams.putAll(attrs);
		}
		// Takes the gateway from the fields, not from the request, so the address set by
		// askGWServer or a constructor decides where the login goes.
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort, "/clientAuth",sslmode);
		param.setHeaderParams(headerParams);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		MLog.i("AuthGWServer OUTPARAM: ", "length="+(null==retauth ? 0 : retauth.length));
		
		// On a null reply the method returns null and keeps any earlier authResult unchanged.
		if(null==retauth){
			return null;
		}
		// The parsed result replaces the stored one whatever it contains, so later token-based
		// calls use this login's token and app list.
		this.authResult = GwReponseParse.parseAuthXml(retauth);
		MLog.i("authGWServer END Time", ""+(System.currentTimeMillis()-beginTime));
		return authResult;
	}
	
	/**
	 * OAuth认证服务
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param authreq
	 * @return 返回认证结果
	 * @throws PNXAuthClientException
	 */
	public AuthResult authGWServerForOAuth(AuthRequest authreq) throws Exception {
		long beginTime = System.currentTimeMillis();
		// Same as authGWServer except that it adds client_id and redirect_uri, sends no hardware
		// fingerprint or extra attributes, and uses the OAuth parser.
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "clientLoginService");
		headerParams.put("authmode", authreq.getAuthmode());
		headerParams.put("ALGID", authreq.getALGID());
		headerParams.put("SIGNALGID", authreq.getSIGNALGID());
		headerParams.put("CERTB64", authreq.getCERTB64());
		headerParams.put("SIGNDATA", authreq.getSINGDATA());
		headerParams.put("ORIGINAL", authreq.getORIGINAL());
		headerParams.put("clientip", authreq.getClientip());
		headerParams.put("client_id", authreq.getClient_id());
		headerParams.put("redirect_uri", authreq.getRedirect_uri());
		headerParams.put("CustomAttributes", authreq.getCustomAttributes());
		
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort, "/clientAuth",sslmode);
		param.setHeaderParams(headerParams);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		MLog.i("AuthGWServer OUTPARAM: ", "length="+(null==retauth ? 0 : retauth.length));
		
		if(null==retauth){
			return null;
		}
		// Stored like a normal login, so qrAuthorize and logout() use the token from this OAuth
		// result.
		this.authResult = GwReponseParse.parseOAuthXml(retauth);
		MLog.i("", "authGWServerForOAuth END Time :" + (System.currentTimeMillis() - beginTime));
		return authResult;
	}

	/**
	 * 获取oauth
	 *
	 * @param authreq authRequest
	 * @return authResult
	 * @throws Exception 网络异常
	 */
	public AuthResult oauthForCode(AuthRequest authreq) throws Exception {
		long beginTime = System.currentTimeMillis();
		// Starts with an empty path because setPath below replaces it with the full query string.
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort, "",sslmode);
		// The token, client id and redirect URI are concatenated as given, so the caller must
		// supply them already usable inside a URL query.
		param.setPath("jit_oauth_authorization?service_token="+ authreq.getServer_token()
				+ "&response_type=code&display=mobile&client_id="
				+ authreq.getClient_id() + "&redirect_uri="+ authreq.getRedirect_uri());
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		if(null==retxml){
			return null;
		}
		MLog.i("oAuthForCode OUTPARAM: ", "length="+retxml.length);
		// The result is returned only and not stored in authResult, so it does not change the
		// session used by logout() or qrAuthorize.
		AuthResult authinfo = GwReponseParse.parseOAuthXml(retxml);
		MLog.i("oAuthForCode END Time", ""+(System.currentTimeMillis()-beginTime));
		return authinfo;
	}

	public AuthorizeResult qrAuthorize(AuthorizeRequest request) throws Exception {
		// Needs a stored token from an earlier authGWServer, authGWServerForOAuth, authIAMServer
		// or authIAMSecond call; otherwise it throws before any network traffic.
		if(null==this.authResult || null==this.authResult.getToken()){
			throw new PNXAuthClientException("C0200503");
		}

		Map<String, String> mpHeader=new HashMap<String,String>();
		mpHeader.put("Service-Type", "qr_authorization");
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,"qr_authorization",sslmode);
		param.setHeaderParams(mpHeader);
		// The token must be set before generateXML so that the body built on the next line carries
		// it.
		request.setToken(this.authResult.getToken());
		param.setBodyParams(request.generateXML());

		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		return AuthorizeResult.fromXML(retauth);
	}

	/**
	 * Does not read the stored session or token, uses a path under authcenter and fixes the SSL
	 * mode to 1 regardless of the shared setting.
	 */
	public AuthorizeResult qrAuthorizeForHB(AuthorizeRequest request) throws Exception {
		Map<String, String> mpHeader=new HashMap<String,String>();
		mpHeader.put("Service-Type", "qr_authorization");
		mpHeader.put("User-Agent", "Example Vendor Http Client/Android");
		mpHeader.put("hardwarefinger", "CPU||ARM64");

		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,"authcenter/qr_authorization",1);
		param.setHeaderParams(mpHeader);
		param.setBodyParams(request.generateXMLForHB());

		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		return AuthorizeResult.fromXML(retauth);
	}

	/**
	 * Identical to qrAuthorizeForHB except for the path, which lacks the authcenter prefix.
	 */
	public AuthorizeResult qrAuthorizeForBJ(AuthorizeRequest request) throws Exception {
		Map<String, String> mpHeader=new HashMap<String,String>();
		mpHeader.put("Service-Type", "qr_authorization");
		mpHeader.put("User-Agent", "Example Vendor Http Client/Android");
		mpHeader.put("hardwarefinger", "CPU||ARM64");

		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,"qr_authorization",1);
		param.setHeaderParams(mpHeader);
		param.setBodyParams(request.generateXMLForHB());

		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		return AuthorizeResult.fromXML(retauth);
	}

	/**
	 * 认证服务,关闭网关连接
	 * @return 是否成功
	 * @throws PNXAuthClientException
	 */
	public boolean logout() throws PNXAuthClientException  {
		// Logs out the session held in authResult; with no stored token it throws without
		// contacting the gateway.
		if(null==this.authResult || null==this.authResult.getToken()){
			MLog.e("logout", "authResult:"+this.authResult);
			throw new PNXAuthClientException("C0200503");
		}

		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("token", this.authResult.getToken());
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,"/jit_client/logoutService",sslmode);
		param.setHeaderParams(headerParams);
		try {
			// The reply is ignored; true means only that the request finished without an
			// exception.
			NetExecutors.getHttpExecutor().execute(param);
			// Clearing the result ends the session, so a second logout() or any qrAuthorize call
			// now throws until the next authentication.
			this.authResult = null;
			MLog.i("logout", "logOut success");
			return true;
		} catch(Throwable e){
			MLog.e("logout", "Throwable", e);
			// Every failure, including runtime errors, is turned into the same client exception,
			// and the original cause is not attached.
			throw new PNXAuthClientException("C0200501");
		}
	}

	/**
	 * 认证服务,关闭网关连接
	 * @return 是否成功
	 * @throws PNXAuthClientException
	 */
	public boolean logout(String token) throws PNXAuthClientException  {
		// Only whether the token is empty is logged, never the token itself.
		MLog.i("logout", "logout token:"+(TextUtils.isEmpty(token) ? "empty" : "***"));
		// An empty or null token is rejected before any network call.
		if (TextUtils.isEmpty(token)) {
			throw new PNXAuthClientException("C0000503");
		}
		
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("token", token);
		MLog.i("logout", "strGWIP:"+strGWIP + ",gwPort:"+ gwPort);
		ConnectParam param = new ConnectParam(this.strGWIP, this.gwPort,"/jit_client/logoutService",sslmode);
		param.setHeaderParams(headerParams);
		// Unlike logout(), this leaves authResult in place even when the token passed is the
		// stored one, and the cause is kept in the thrown exception.
		try {
			NetExecutors.getHttpExecutor().execute(param);
			MLog.i("logout", "logOut success");
			return true;
		} catch(Throwable e){
			MLog.e("logout", "logout", e);
			throw new PNXAuthClientException("C0000501",e);
		}
	}

	/**
	 * Reads the original from the certificate plugin; a missing plugin and an empty original both
	 * end in the same exception.
	 */
	private String fetchOriginal(AskInfo askInfo) throws PNXAuthClientException {
		String original = null;

		CertPlugin plugin = askInfo.getCertplugin();
		if(null!=plugin){
			original = plugin.getOriginal();
		}
		if (CommonUtil.isEmpty(original)) {
			throw new PNXAuthClientException("C0200501");
		}
		return original;
	}

	/**
	 * 获取应用属性
	 *
	 * @param strServerAddress	服务器地址
	 * @param strAttributeKey	属性键
	 * @return 属性值字节，不存在时返回null
	 */
	public byte[] getAppAttribute(String strServerAddress, int serverPort, String strAttributeKey) throws PNXAuthClientException {
		// The lookup result is written to the cache before the null check, so a failed lookup also
		// clears the previously selected app.
		AppInfo info = findApp(strServerAddress, serverPort);
		this.selectedAppInfo = info;
		if(null==info){
			throw new PNXAuthClientException("C0200602");
		}
		// A key that is missing from the attribute map gives null instead of an exception.
		String value = info.getAttributeMap().get(strAttributeKey);
		if(null==value){
			return null;
		}
		// Encodes with the platform default charset, since getBytes is called without one.
		return value.getBytes();
	}
	
	
	public AppInfo getSelectedAppInfo() {
		return selectedAppInfo;
	}

	public AuthResult getAuthResult() {
		return authResult;
	}

	/**
	 * Returns the matching app from the stored login result, or null when nothing matches or no
	 * login result with apps exists; it does not set selectedAppInfo itself, its callers do.
	 */
	private AppInfo findApp(String appAddress, int appPort){
		if(null!=this.selectedAppInfo 
				&& this.selectedAppInfo.getAppServerAddress().equals(appAddress)
				&& this.selectedAppInfo.getAppServerPort().equals(String.valueOf(appPort))){
				return this.selectedAppInfo;
		}
		if(null==authResult || null==authResult.getAppinfos()){
			return null;
		}
		AppInfo[] appinfos = authResult.getAppinfos();
		// The first app in list order that matches wins, even if later ones match too.
		for(int i=0; i<appinfos.length; i++){
			AppInfo app = appinfos[i];
			boolean ret = selectApp(app, appAddress, appPort);
			if(ret){
				// Recording the requested address and port on the app is what lets the cache check
				// above recognise it on the next call.
				app.setAppServerAddress(appAddress);
				app.setAppServerPort("" + appPort);
				return app;
			}
		}
		return null;
	}

	/**
	 * 关闭GM SSL代理服务
	 *
	 * @param strWEBSRVURL GM SSL代理服务URL
	 * @return 是否关闭成功
	 * @throws PNXAuthClientException
	 */
	public int closeGMSSLProxyServer(String strWEBSRVURL) throws PNXAuthClientException {
		// Requires an earlier createGMProxyService call, because only that creates the GM service.
		if(null==this.gmSSLProxyService){
			throw new PNXAuthClientException("C0200601");
		}
		return gmSSLProxyService.closeProxyServer(strWEBSRVURL);
	}

	//支持国密SSL Proxy创建
	public String createGMProxyService(String appServerAddress, int appServerPort) throws PNXAuthClientException {
		// The GM proxy service is created on the first call and then shared by later calls and by
		// closeGMSSLProxyServer.
		if(null==gmSSLProxyService){
			gmSSLProxyService = new GMSSLProxyService();
		}

		// The given address and port are passed straight through as the gateway target; no app
		// lookup is done and neither the stored token nor authResult is used.
		ProxyServerRequest proxyServerRequest = new ProxyServerRequest();
		proxyServerRequest.setGwAddress(appServerAddress);
		proxyServerRequest.setGwProxyPort(String.valueOf(appServerPort));
		proxyServerRequest.setToken("123");

		String proxyUrl = gmSSLProxyService.createProxyServer(proxyServerRequest);

		// An empty URL means creation failed, and the service's own error message is put into the
		// exception.
		if (CommonUtil.isEmpty(proxyUrl)) {
			throw new PNXAuthClientException("C0200603", this.gmSSLProxyService.errorMsg());
		}

		return proxyUrl;
	}

	/**
	 * 是否选择了应用
	 * @param app 应用信息
	 * @param appAddress 应用服务器地址
	 * @param appPort  应用服务器端口
	 * @return
	 */
	private boolean selectApp(AppInfo app, String appAddress, int appPort){
		// Only access type "1" can match; any other type leaves both flags false and returns
		// false.
		boolean isMatching_ip = false;
		
		boolean isMatching_port = false;
		
		if("1".equals(app.getAccess_type())){
			AppAddress address = app.getAppAddress();
			// Stops at the first IP entry that matches; if the list is empty the address flag
			// stays false.
			for(IpAddress ipadd : address.getIpList()){
				isMatching_ip = matchIpAddress(ipadd, appAddress);
				if(isMatching_ip)
					break;
			}	
			for(PortScope portscope : address.getTcpPorts()){
				// Port bounds are parsed from text and inclusive at both ends, so a scope of 8000
				// to 8080 accepts 8080; a non-numeric bound throws NumberFormatException.
				int beginPort = Integer.valueOf(portscope.getStartPort());
				int endPort = Integer.valueOf(portscope.getEndPort());
				if(appPort >= beginPort && appPort <= endPort){
					isMatching_port = true;
					break;
				}
			}
		}
		
		if ("2".equals(app.getAccess_type())) {
			// 访问类型2暂未处理
		}
		// Both parts must match, and they may come from different entries: any matching IP entry
		// together with any matching port scope.
		return isMatching_ip && isMatching_port;
	}
	
	/**
	 * IP/域名匹配
	 * @param ipadd IP/域名模式
	 * @param appAddress 请求IP
	 * @return
	 */
	private boolean matchIpAddress(IpAddress ipadd, String appAddress){
		// Matches one IP or domain entry against the requested address, first by exact text and
		// then, for IP entries only, by a range on the last number.
		String startAddr = ipadd.getStartAddre();
		String endAddre = ipadd.getEndAddre();
		
		// An entry with an empty start address never matches, and the end address is not checked
		// in that case.
		if(CommonUtil.isEmpty(startAddr))
			return false;

		// An exact match with either end accepts the address; this is the only way a domain entry
		// can match.
		if(startAddr.equals(appAddress) || endAddre.equals(appAddress))
			return true;
		
		// A range check is done only when the entry is marked as an IP rather than a domain, that
		// is when isdomain is "0".
		boolean isIpAddress = "0".equals(ipadd.getIsdomain());
		if(isIpAddress){
			// 取点号前的IP前缀
			int removeCnt = startAddr.lastIndexOf(".");
			String ipPrefix = startAddr.substring(0, removeCnt);
			// The dot appended to the prefix keeps 10.1.2 from accepting 10.1.20.x.
			if(appAddress.startsWith(ipPrefix + ".")){
				int appIp = Integer.valueOf(appAddress.substring(removeCnt+1));
				int beginIp = Integer.valueOf(startAddr.substring(removeCnt+1));
				int endIp = Integer.valueOf(endAddre.substring(removeCnt+1));
				if(appIp > beginIp && appIp < endIp)
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 创建应用代理
	 *
	 * @param appServerAddress 应用服务器地址
	 * @param appServerPort 应用服务器端口
	 * @return 返回代理服务器地址
	 * @throws PNXAuthClientException
	 */
	public String createAppProxyService(String appServerAddress, int appServerPort) throws PNXAuthClientException{
		// Created on first use and shared with the string-based overload and with
		// closeAppProxyService.
		if(null==proxyService){
			proxyService = new ForwardProxyService();
		}
		
		// The result replaces the cache even when it is null, and the lookup needs a stored login
		// result whose app list contains a match.
		selectedAppInfo = findApp(appServerAddress, appServerPort);
		if(null==selectedAppInfo){
			throw new PNXAuthClientException("C0200602");
		}

		ProxyServerRequest proxyServerRequest = new ProxyServerRequest();
		// The proxy goes through the stored gateway, using the proxy port and the token from the
		// current login, so it relies on authResult being set; the lookup above only succeeds when
		// it is.
		proxyServerRequest.setGwAddress(strGWIP);
		proxyServerRequest.setGwProxyPort(authResult.getProxyPort());
		proxyServerRequest.setToken(authResult.getToken());
		proxyServerRequest.setAppInfo(selectedAppInfo);

		String proxyUrl = proxyService.createProxyServer(proxyServerRequest);

		// An empty URL means the proxy service could not start; its error message is passed on in
		// the exception.
		if (CommonUtil.isEmpty(proxyUrl)) {
			throw new PNXAuthClientException("C0200603", proxyService.errorMsg());
		}

		return proxyUrl;
	}

	/**
	 * 关闭应用代理
	 *
	 * @param strWEBSRVURL 应用代理服务URL
	 * @return 是否关闭
	 * @throws PNXAuthClientException
	 */
	public int closeAppProxyService(String strWEBSRVURL) throws PNXAuthClientException{
		// Throws until one of the createAppProxyService overloads has created the forward proxy
		// service.
		if(null==proxyService){
			throw new PNXAuthClientException("C0200601");
		}
		return proxyService.closeProxyServer(strWEBSRVURL);
	}
	
	
	public String getStrGWIP() {
		return strGWIP;
	}


	/**
	 * Changes only the target of later calls and leaves the stored login result and the selected
	 * app untouched.
	 */
	public void setStrGWIP(String strGWIP) {
		this.strGWIP = strGWIP;
	}


	public int getGwPort() {
		return gwPort;
	}


	public void setGwPort(int gwPort) {
		this.gwPort = gwPort;
	}
	 /*-------------------------------------國密-------------------------------------*/
	private void initSSLMode() {
		// If reading the configured mode fails, the error is logged and the static mode keeps its
		// previous value, 1 unless changed.
		try {
			sslmode = PropertiesUtils.getSSLMode();
		} catch (Throwable e) {
			MLog.e("initSSLMode", "initSSLMode", e);
		}
		MLog.i("initSSLMode", "sslmode=>"+sslmode);
	}


	/**
	 * Reports the outcome as a code string instead of throwing; with no stored token it returns
	 * the C0100000 code without any network call.
	 */
	public String  checkToken(String ip,int port){
		if(null==this.authResult || null==this.authResult.getToken()){
			MLog.e("jitAuth", "->"+this.authResult);
			return  CheckTokenExceptionDec.C0100000.getCode();
		}
		String strResult=null;
		try {
			// The token is sent in the query string to the host and port passed in, not to the
			// stored gateway, with the SSL mode fixed to 1.
			String url=String.format("/authcenter/checkTokenValid?access_token=%s",this.authResult.getToken());
			MLog.e("jitAuth","url=>/authcenter/checkTokenValid");
			ConnectParam param = new ConnectParam(ip, port, url,1);
			byte[] result= NetExecutors.getHttpExecutor().execute(param);
			if(null==result){
				return CheckTokenExceptionDec.NE102.getCode();
			}else{
				strResult=new String(result,"UTF-8");
				MLog.e("jitAuth","strResult=>"+strResult);
				JSONObject jsonObject = new JSONObject(strResult);
				// The reply must be JSON with a string "code" field; if the field is missing,
				// JSONException gives NE100, and a non-string value fails the cast and falls to
				// the Throwable branch, giving NE103.
				return (String)jsonObject.get("code");
			}
		} catch (NetException e) {
			// Network failures pass on the executor's own error code instead of a local one.
			return e.getErrorCode();
		}catch (JSONException e){
			MLog.e("jitAuth","checkToken",e);
			return  CheckTokenExceptionDec.NE100.getCode();
		}catch (UnsupportedEncodingException e){
			MLog.e("jitAuth","UnsupportedEncodingException",e);
			return   CheckTokenExceptionDec.NE101.getCode();
		}catch (Throwable e){
			MLog.e("jitAuth","Throwable",e);
			return CheckTokenExceptionDec.NE103.getCode();
		}
	}


	/**
	 * 询问服务
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param strIAMIP
	 * @param intIAMPort
	 * @return 返回认证原文
	 * @throws PNXAuthClientException
	 */
	public String askIAMServer(String strIAMIP, int intIAMPort) throws Exception {
		long beginTime = System.currentTimeMillis();

		// Overwrites the gateway fields with the IAM host, so later gateway calls that rely on
		// these fields also go there.
		this.strGWIP = strIAMIP;
		this.gwPort = intIAMPort;
		MLog.d("askIAMServer INPARAM: ", "IAMIP="+strIAMIP+", "+"intIAMPort="+intIAMPort);

		ConnectParam param = new ConnectParam(strGWIP, gwPort, "authcenter/getIds",1);
		param.setAbort(false);

		byte[] ret = NetExecutors.getHttpExecutor().execute(param);
		if(null==ret){
			throw new PNXAuthClientException("C0200501");
		}
		String retJson = new String(ret,"UTF-8");
		System.out.println(retJson);
		IAMAskInfo ask = IAMResponseParse.getAskResponse(retJson);
		if(null==ask){
			MLog.e("AskInfo","clientAsk 请求结果为空.");
			throw new PNXAuthClientException("C0200501");
		}else if(!"0".equals(ask.getCode())){
			String g_msg = "["+ask.getCode()+"] "+ask.getMessage();
			throw new PNXAuthClientException(ask.getCode(), ask.getMessage());
		}
		MLog.d("askGWServer END Time", ""+ (System.currentTimeMillis() - beginTime));
		return fetchIAMOriginal(ask);
	}

	/**
	 * Takes the original from the entry whose id equals "_2_"; the loop does not stop early, so if
	 * several entries have that id the last one wins.
	 */
	private String fetchIAMOriginal(IAMAskInfo askInfo) throws PNXAuthClientException {
		String original = null;
		// The data section is read without a null check, so the reply must contain it.
		Uap_Ids[] ids = askInfo.getData().getUap_ids();
		if (null != ids) {
			for (Uap_Ids uap_id : ids) {
				if (uap_id.getId().equals("_2_"))
					original = uap_id.getOriginal();
			}
		}

		// A missing ID list or no entry with that id ends in the same exception.
		if (CommonUtil.isEmpty(original)) {
			throw new PNXAuthClientException("C0200501");
		}
		return original;
	}


	/**
	 * 认证服务，使用其他认证插件
	 *  [注意]外部调该方法前一定要进行网络可用性判断,因为该方法在内部不进行网络可用性判断.
	 * @param authreq
	 * @return 返回认证结果
	 * @throws PNXAuthClientException
	 */
	public AuthResult authIAMServer(String ip,int port,IAMAuthRequest authreq) throws Exception {
		long beginTime = System.currentTimeMillis();

		// The request object is serialized to a JSON body with fastjson; the host comes from the
		// arguments and the SSL mode is fixed to 1.
		String request = JSON.toJSONString(authreq);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "authcenter/userClientAuth",1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		// A null reply returns null and keeps the previous authResult.
		if(null==retauth){
			return null;
		}
		String out = new String(retauth,"UTF-8");
		MLog.d("AuthGWServer OUTPARAM: ", "length="+out.length());
		IAMAuthResponse iamAuthRespons = IAMResponseParse.getIAMAuthResponse(out);
		// Replaces authResult with a new one built from the reply, so token-based calls such as
		// qrAuthorize and logout() now use this login.
		toAuthResult(iamAuthRespons);
		MLog.d("authGWServer END Time", ""+(System.currentTimeMillis()-beginTime));
		return authResult;
	}


	/**
	 * Returns the raw UTF-8 reply text without parsing it and without changing any stored state.
	 */
	public String authIAMSMSServer(String ip,int port,SMSRequest authreq) throws Exception {
		String request = JSON.toJSONString(authreq);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "authcenter/getSMSCode",1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		if(null==retauth){
			return null;
		}
		String out = new String(retauth,"UTF-8");
		MLog.d("AuthGWServer OUTPARAM: ", "length="+out.length());
		return out;
	}

	/**
	 * Builds a fresh AuthResult from the identity-service reply; the data section must be present,
	 * and no app list is copied, so findApp does not find apps after such a login.
	 */
	private void toAuthResult(IAMAuthResponse iamAuthRespons){
		authResult = new AuthResult();
		authResult.setErrorcode(iamAuthRespons.getCode());
		authResult.setErrormsg(iamAuthRespons.getMessage());
		authResult.setToken(iamAuthRespons.getData().getToken());
		authResult.setTokenTTL(iamAuthRespons.getData().getTokenTTL());
		authResult.setOtpseed(iamAuthRespons.getData().getOtpSeed());
		authResult.setUserid(iamAuthRespons.getData().getUserId());
		authResult.setUserAttr(iamAuthRespons.getData().getUserAttr());
		// The username is taken from the user code field of the reply.
		authResult.setUsername(iamAuthRespons.getData().getUserCode());
	}


	/**
	 * Returns the parsed first-step reply without touching authResult; only authIAMSecond or
	 * authIAMServer store a session.
	 */
	public AuthFirstResult authIAMFirst(String ip,int port,IAMAuthRequest authreq) throws Exception {
		long beginTime = System.currentTimeMillis();

		String request = JSON.toJSONString(authreq);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "authcenter/userFirstAuth",1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		if(null==retauth){
			return null;
		}
		String out = new String(retauth,"UTF-8");
		MLog.d("AuthGWServer OUTPARAM: ", "length="+out.length());
		AuthFirstResult authFirstResult =IAMResponseParse.getFirstAuthResponse(out);
		MLog.d("authGWServer END Time", ""+(System.currentTimeMillis()-beginTime));
		return authFirstResult;
	}


	/**
	 * Same as authIAMServer except for the path, and it likewise replaces authResult with the
	 * converted reply.
	 */
	public AuthResult authIAMSecond(String ip,int port,IAMAuthRequest authreq) throws Exception {
		long beginTime = System.currentTimeMillis();

		String request = JSON.toJSONString(authreq);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "authcenter/userSecondAuth",1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		if(null==retauth){
			return null;
		}
		String out = new String(retauth,"UTF-8");
		MLog.d("AuthGWServer OUTPARAM: ", "length="+out.length());
		IAMAuthResponse iamAuthResponse = IAMResponseParse.getIAMAuthResponse(out);
		toAuthResult(iamAuthResponse);
		MLog.d("authGWServer END Time", ""+(System.currentTimeMillis()-beginTime));
		return authResult;
	}


	/**
	 * Sends an explicit JSON content type, which the other identity-service calls here do not set,
	 * and stores nothing.
	 */
	public MobileAppListResponse getMobileAppList(String ip,int port,MobileAppRequest mobileAppRequest) throws Exception {
		long beginTime = System.currentTimeMillis();
		String request = JSON.toJSONString(mobileAppRequest);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");
		headerParams.put("Content-Type","application/json");

		ConnectParam param = new ConnectParam(ip, port, "authcenter/getMobileAppList",1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retauth = NetExecutors.getHttpExecutor().execute(param);
		if(null==retauth){
			return null;
		}
		// Logs the full reply text, unlike the password calls below, which log only lengths.
		MLog.e("getMobileApp OUTPARAM: ", new String(retauth,"UTF-8"));
		//可能含有中文
		String out = new String(retauth,"UTF-8");
		MobileAppListResponse response = IAMResponseParse.getMobileAppResponse(out);
		MLog.d("authGWServer END Time", ""+(System.currentTimeMillis()-beginTime));
		return response;
	}


	/**
	 * The caller picks the SSL mode through mode; the shared static mode is not used.
	 */
	public UserPassResponse getUserPass(String ip,int port,UserPassRequest userPassRequest,int mode) throws PNXAuthClientException,NetException{
		String request = JSON.toJSONString(userPassRequest);
		MLog.i("getUserPass","request length:"+request.length());
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "selfUser/v1/common/queryUserPassInfoByName",mode);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retdata = NetExecutors.getHttpExecutor().execute(param);
		// A null reply gives null instead of an exception.
		if(null==retdata){
			return null;
		}
		String data;
		try{
			data= new String(retdata,"UTF-8");
		}catch (UnsupportedEncodingException e){
			throw new PNXAuthClientException("C0200006");
		}
		MLog.i("getUserPass","response length:"+data.length());
		// fastjson maps the JSON reply onto the response class.
		return JSON.parseObject(data, UserPassResponse.class);
	}

	/**
	 * Same request pattern as getUserPass with a different path: a JSON body, a caller-chosen SSL
	 * mode, null for no reply and only lengths logged.
	 */
	public IAMResponse sendIAMIdentify(String ip,int port,IdentityRequest identityRequest,int mode) throws PNXAuthClientException,NetException{
		String  request = JSON.toJSONString(identityRequest);
		MLog.i("sendIAMIdentify","request length:"+request.length());

		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "selfUser/v1/common/sendIdentifyingCodeApp",mode);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retdata = NetExecutors.getHttpExecutor().execute(param);
		if(null==retdata){
			return null;
		}
		String data;
		try{
			data= new String(retdata,"UTF-8");
		}catch (UnsupportedEncodingException e){
			throw new  PNXAuthClientException("C0200006");
		}

		MLog.i("sendIAMIdentify","response length:"+data.length());
		return JSON.parseObject(data, IAMResponse.class);
	}


	/**
	 * Same request pattern as sendIAMIdentify, posting the password update to its own path.
	 */
	public IAMResponse updateIAMPwd(String ip,int port,UpdatePwdRequest pwdRequest,int mode) throws PNXAuthClientException,NetException{
		String  request = JSON.toJSONString(pwdRequest);
		MLog.i("updateIAMPwd","request length:"+request.length());

		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "selfUser/v1/common/updatePwdApp",mode);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retdata = NetExecutors.getHttpExecutor().execute(param);
		if(null==retdata){
			return null;
		}
		String data;
		try{
			data= new String(retdata,"UTF-8");
		}catch (UnsupportedEncodingException e){
			throw new  PNXAuthClientException("C0200006");
		}
		MLog.i("updateIAMPwd","response length:"+data.length());
		return JSON.parseObject(data, IAMResponse.class);
	}

	/**
	 * Same request pattern again, posting to the password-adding path, which is not under
	 * selfUser.
	 */
	public IAMResponse addIAMUserPwd(String ip,int port,AddPwdRequest addPwdRequest,int mode) throws PNXAuthClientException,NetException{
		String  request = JSON.toJSONString(addPwdRequest);
		MLog.i("addIAMUserPwd","request length:"+request.length());

		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("User-Agent", "Example Vendor Http Client/Android");

		ConnectParam param = new ConnectParam(ip, port, "pass/v1/addUserPassAPI",mode);
		param.setHeaderParams(headerParams);
		param.setBodyParams(request);
		byte[] retdata = NetExecutors.getHttpExecutor().execute(param);
		if(null==retdata){
			return null;
		}
		String data;
		try{
			data= new String(retdata,"UTF-8");
		}catch (UnsupportedEncodingException e){
			throw new  PNXAuthClientException("C0200006");
		}

		MLog.i("addIAMUserPwd","response length:"+data.length());
		return JSON.parseObject(data, IAMResponse.class);
	}

	/**
	 * Opens a proxy from a JSON-encoded request; no app lookup is done and neither authResult nor
	 * selectedAppInfo is used.
	 */
	public String createAppProxyService(String request) throws PNXAuthClientException{
		ProxyServerRequest proxyServerRequest = JSON.parseObject(request, ProxyServerRequest.class);
		// Shares the forward proxy service with the other overload, so closeAppProxyService also
		// closes proxies created here.
		if(null==proxyService){
			proxyService = new ForwardProxyService();
		}
		String proxyUrl = proxyService.createProxyServer(proxyServerRequest);

		if (CommonUtil.isEmpty(proxyUrl)) {
			throw new PNXAuthClientException("C0200603", proxyService.errorMsg());
		}

		return proxyUrl;
	}

	/**
	 * Builds the proxy request from caller-supplied gateway, port, token and app list without
	 * opening a proxy; the resulting object can be serialized and passed to
	 * createAppProxyService(String).
	 */
	public ProxyServerRequest getProxyAppInfo(String gateIp,AppInfo[] appinfos,String token,String proxyPort,String appServerAddress, int appServerPort) throws PNXAuthClientException {
		// The cache is overwritten even when no app matches, so a failed lookup clears the
		// selected app before the exception.
		selectedAppInfo = findRealApp(appinfos,appServerAddress, appServerPort);
		if(null==selectedAppInfo){
			throw new PNXAuthClientException("C0200602");
		}

		ProxyServerRequest proxyServerRequest = new ProxyServerRequest();
		proxyServerRequest.setGwAddress(gateIp);
		proxyServerRequest.setGwProxyPort(proxyPort);
		proxyServerRequest.setToken(token);
		proxyServerRequest.setAppInfo(selectedAppInfo);
		return proxyServerRequest;
	}
	/**
	 * Same search as findApp, but over the array the caller gives instead of the stored login
	 * result; the array must not be null, since it is read without a check.
	 */
	private AppInfo findRealApp(AppInfo[] appinfos,String appAddress, int appPort){

		if(null!=this.selectedAppInfo
				&& this.selectedAppInfo.getAppServerAddress().equals(appAddress)
				&& this.selectedAppInfo.getAppServerPort().equals(String.valueOf(appPort))){
			return this.selectedAppInfo;
		}

		for(int i=0; i<appinfos.length; i++){
			AppInfo app = appinfos[i];
			boolean ret = selectApp(app, appAddress, appPort);
			if(ret){
				// Records the requested address and port so that the cache check above returns
				// this app on a repeated call.
				app.setAppServerAddress(appAddress);
				app.setAppServerPort("" + appPort);
				return app;
			}
		}
		return null;
	}
}
