package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.auth.constant.AuthModeEnum;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * AuthAskManager的外观支持类，客户端内对外提供支持
 */

public class AuthAskSupport extends PNXClientSupport<AuthAskManager> {

    /**
     * The facade owns a fresh AuthAskManager for its lifetime. Every public method below forwards
     * to that one instance as pnxManager, so state set on it (handler, sign mechanism, app code)
     * is shared by all later calls.
     */
    public AuthAskSupport() {
        super(new AuthAskManager());
    }

    /**
     * 设置自定义认证handler
     *
     * @param handler
     */
    public void setAuthHandler(IAuthHandler handler) {
        // Set the handler before any certificate-based call, because the manager signs through it.
        pnxManager.setHandler(handler);
    }

    /**
     * Both values are forwarded as given. The manager decides which ones it accepts.
     */
    public void setSignMechanism(PNXClientSignMechanism rsaSignType, PNXClientSignMechanism sm2SignType) {
        pnxManager.setSignMechanism(rsaSignType, sm2SignType);
    }

    /**
     * 校验登录（默认校验类型）
     *
     * @param gateway_ip   IAS地址
     * @param gateway_port IAS端口
     * @param original     原文
     * @param publicCert   用户公钥证书
     * @param signedData   P7签名结果
     * @return true：表示认证成功，false：表示认证失败
     * @throws PNXAuthClientException 处理异常
     */
    public boolean authLogin(String gateway_ip, int gateway_port, String original, byte[] publicCert, byte[] signedData) throws PNXAuthClientException, NetException {
        // Unlike the other authLogin overloads, this one does not read a local certificate. The
        // caller supplies the original text, the certificate and an already computed P7 signature.
        return pnxManager.authLogin(gateway_ip, gateway_port, original, publicCert, signedData);

    }

    /**
     * 获取IAS用户身份校验服务校验接口
     *
     * @param gateway_ip   IAS地址
     * @param gateway_port IAS端口
     * @return 返回字符串，即header中需要的东西
     * @throws PNXAuthClientException 处理异常
     */
    public String authToken(String gateway_ip, int gateway_port) throws PNXAuthClientException, NetException {
        return pnxManager.authToken(gateway_ip, gateway_port);
    }

    /**
     * 使用证书登录IAS
     *
     * @param gateway_ip   IAS地址
     * @param gateway_port IAS端口
     * @param cert_alias   证书的别名
     * @param cert_pwd     证书保护密码
     * @return true：表示认证成功，false：表示认证失败
     * @throws PNXAuthClientException 处理异常
     */
    public boolean authLogin(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd) throws PNXAuthClientException, NetException {
        // The authLogin overloads are told apart only by parameter count and types. Adding or
        // dropping a String argument silently picks a different login path.
        return pnxManager.authLogin(gateway_ip, gateway_port, cert_alias, cert_pwd);
    }


    public boolean authLogin(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd, HashMap<String, String> attrs) throws PNXAuthClientException, NetException {
        // Same certificate login as the four-argument form, but the extra attributes map is passed
        // through to the manager as is.
        return pnxManager.authLogin(gateway_ip, gateway_port, cert_alias, cert_pwd, attrs);
    }

    /**
     * 读取本地证书，登录获取authorization
     *
     * @param gateway_ip   pnx  gateway IP
     * @param gateway_port pnx  gateway 端口
     * @param cert_alias   证书的别名
     * @param cert_pwd     证书保护密码
     * @throws PNXAuthClientException 处理异常
     */
    public AuthResult authLoginShare(String gateway_ip, int gateway_port,
                                     String cert_alias, String cert_pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authLoginShare(gateway_ip, gateway_port, cert_alias, cert_pwd);
    }

    /**
     * 读取本地证书，登录获取token
     *
     * @param gateway_ip   pnx  gateway IP
     * @param gateway_port pnx  gateway 端口
     * @param cert_alias   证书的别名
     * @param cert_pwd     证书保护密码
     * @throws PNXAuthClientException 处理异常
     */
    public String getAuthorizCodeByLogin(String gateway_ip, int gateway_port,
                                         String cert_alias, String cert_pwd) throws PNXAuthClientException, NetException {
        // Shortcut that keeps only the token of the AuthResult. It calls this class's
        // authLoginShare, so any change there applies here too.
        return authLoginShare(gateway_ip, gateway_port, cert_alias, cert_pwd).getToken();
    }

    /**
     * 读取默认设备上证书登录
     *
     * @param cert_pwd 证书保护密码
     * @return
     */
    public boolean authLogin(String gateway_ip, int gateway_port, String cert_pwd) throws PNXAuthClientException, NetException {

        // With only a password, the manager's default-device login is used instead of an alias
        // lookup.
        return pnxManager.authLoginDefault(gateway_ip, gateway_port, cert_pwd);
    }

    /**
     * 用户登录PNXGateway；
     *
     * @param gateway_ip   PNXGateway的ip地址；
     * @param gateway_port PNXGateway的端口；
     * @param appid        应用ID；
     * @param url          应用地址；
     * @param cert_alias   证书认证——证书的别名
     * @param cert_pwd     证书认证——证书保护密码
     * @return 用户信息
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authLogin(String gateway_ip, int gateway_port, String appid, String url, String cert_alias, String cert_pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authLogin(gateway_ip, gateway_port, appid, url, cert_alias, cert_pwd);
    }

    /**
     * 用户登录PNXGateway——用于OAuth2.0认证；
     *
     * @param gateway_ip   PNXGateway的ip地址；
     * @param gateway_port PNXGateway的端口；
     * @param cert_alias   证书认证——证书的别名；
     * @param cert_pwd     证书认证——证书保护密码；
     * @return AuthResult
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authLoginForOAuth(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd) throws PNXAuthClientException, NetException {

        return pnxManager.authLoginForOAuth(gateway_ip, gateway_port, cert_alias, cert_pwd);
    }

    /**
     * 用于OAuth认证——获取授权码code
     *
     * @param gateway_ip   聚合网关ip；
     * @param gateway_port 聚合网关端口；
     * @param Token        新生成的Token值；
     * @param client_id    第一业务编号；
     * @param response_url 第一业务认证后返回的地址；
     * @return String     返回的code值；
     * @throws PNXAuthClientException 异常
     */
    public String oAuthForCode(String gateway_ip, int gateway_port, String Token, String client_id, String response_url) throws PNXAuthClientException, NetException {

        return pnxManager.oAuthForCode(gateway_ip, gateway_port, Token, client_id, response_url);

    }


    /**
     * 扫码登录
     *
     * @param qr_data    二维码值
     * @param certId     证书标识
     * @param certPwd    证书保护密码
     * @param custom_xml 自定义属性
     * @throws PNXAuthClientException 处理异常
     */
    public void QRAuth(String qr_data, String certId, String certPwd, String custom_xml) throws PNXAuthClientException, NetException {

        pnxManager.QRAuth(qr_data, certId, certPwd, custom_xml);

    }

    /**
     * 扫码登录（带IP,port）
     *
     * @param qr_data      二维码值
     * @param gateway_ip   ipp的ip
     * @param gateway_port ipp的port
     * @param certId       证书标识
     * @param certPwd      证书保护密码
     * @param custom_xml   自定义属性
     * @throws PNXAuthClientException 处理异常
     */
    public boolean QRAuth(String qr_data, String gateway_ip, int gateway_port, String certId, String certPwd, String custom_xml) throws PNXAuthClientException, NetException {

        return pnxManager.QRAuth(qr_data, gateway_ip, gateway_port, certId, certPwd, custom_xml);

    }

    /**
     * 手机客户端上报二维码给业务系统接口
     *
     * @param qrData 二维码中的信息
     * @throws PNXAuthClientException 处理异常
     */
    public void ScanedQRcode(String qrData) throws PNXAuthClientException, NetException {
        // Always reports on port 443 and passes no gateway address. Use the three-argument
        // overload to choose the gateway.
        pnxManager.ScanedQRcode(qrData, 443);
    }

    /**
     * 手机客户端上报二维码给业务系统接口（带IP,port）
     *
     * @param qrData  二维码中的信息
     * @param gate_ip 网关ip
     * @param port    网关端口
     * @throws PNXAuthClientException 处理异常
     */
    public boolean ScanedQRcode(String qrData, String gate_ip, int port) throws PNXAuthClientException, NetException {
        // The manager takes port before address, the reverse of this method's parameters. Keep the
        // order when editing.
        return pnxManager.ScanedQRcode(qrData, port, gate_ip);
    }


    /**
     * 手机客户端上报二维码给业务系统接口（带IP,port）
     *
     * @param qrData  二维码中的信息
     * @param gate_ip 网关ip
     * @param port    网关端口
     * @return 处理结果
     * @throws PNXAuthClientException 处理异常
     * @throws NetException           网络异常
     */
    public boolean ScanedQRcodeForHB(String qrData, String gate_ip, int port) throws PNXAuthClientException, NetException {
        // Same address/port swap as ScanedQRcode: the manager receives (qrData, port, gate_ip).
        return pnxManager.ScanedQRcodeForHB(qrData, port, gate_ip);
    }

    /**
     * 从二维码中获取appid名称（用于客户端展示）
     *
     * @param qr_data 二维码值
     * @return String
     * @throws PNXAuthClientException 处理异常
     */
    public String GetAppNameFromQRStr(String qr_data) throws PNXAuthClientException {

        return pnxManager.GetAppNameFromQRStr(qr_data);
    }

    /**
     * 从二维码中获取二维码时间戳
     *
     * @param qr_data 二维码值
     * @return String
     * @throws PNXAuthClientException 处理异常
     */
    public String GetQRTimeFromQRStr(String qr_data) throws PNXAuthClientException {

        return pnxManager.GetQRTimeFromQRStr(qr_data);
    }

    /**
     * 获取应用属性数据
     *
     * @param appAppAddress
     * @param port
     * @param key
     * @return
     * @throws PNXAuthClientException 异常
     */
    public byte[] fetchAppAttribute(String appAppAddress, int port, String key) throws PNXAuthClientException {
        return pnxManager.getAppAttribute(appAppAddress, port, key);
    }

    /**
     * 组件支持方法
     * 启动本地代理服务
     *
     * @param ServerAddress 服务器地址
     * @param Port          服务器端口
     * @throws  PNXAuthClientException 异常
     */
    public String createProxyServer(String ServerAddress, int Port) throws PNXAuthClientException {
        return pnxManager.createLocalProxyServer(ServerAddress, Port);
    }

    /**
     * 组件支持方法
     * <p>
     * 代理模式下获取接入系统的应用信息
     */
    public AppInfo getSelectedAppInfo() {
        return pnxManager.getSelectedAppInfo();
    }

    /**
     * 用于代理模式下获取AuthResult信息
     *
     * @return
     */
    public AuthResult getAuthResult() {
        return pnxManager.getAuthResult();
    }

    /**
     * 关闭代理服务
     *
     * @param strLocalServer 本地代理服务地址
     * @throws PNXAuthClientException 异常
     */
    public int closeProxyServer(String strLocalServer) throws PNXAuthClientException {
        return pnxManager.closeLocalProxyServer(strLocalServer);
    }


    /**
     * PC网页扫码登录接口（手机扫码登录确认后，调用此接口完成认证流程）
     *
     * @param qrStr             二维码信息
     * @param customXmlCertData 自定义属性，不用提交时设置为“”
     * @throws PNXAuthClientException 异常
     */
    public void qrAuthorize(String qrStr, String customXmlCertData) throws PNXAuthClientException, NetException {
        pnxManager.QRAuthorize(qrStr, customXmlCertData);
    }


    /**
     * PC网页扫码登录接口（手机扫码登录确认后，调用此接口完成认证流程）
     *
     * @param qrstr        认证二维码携带的二维码字符串。
     * @param source       自定义属性
     * @param gateway_ip   ipp的ip
     * @param gateway_port ipp的端口号
     * @throws PNXAuthClientException 异常
     */
    public boolean qrAuthorize(String qrstr, String source, String gateway_ip, int gateway_port) throws PNXAuthClientException, NetException {
        return pnxManager.QRAuthorize(qrstr, source, gateway_ip, gateway_port);
    }

    /**
     * 用户扫描二维码后的验证接口
     *
     * @param qrstr        扫码获得的二维码数据；
     * @param source       自定义属性；
     * @param gateway_ip   云侧接入网关ip地址；
     * @param gateway_port 远程接入网关端口；
     * @param Token        Header认证信息；
     * @return boolean
     * @throws PNXAuthClientException 处理异常
     * @throws NetException 网络异常
     */
    public boolean qrAuthorizeForHB(String qrstr, String source, String gateway_ip, int gateway_port,
                                    String Token) throws PNXAuthClientException, NetException {
        return pnxManager.QRAuthorizeForHb(qrstr, source, gateway_ip, gateway_port, Token);
    }

    /**
     * 手机端扫码对应后台服务接口
     * @param qrstr  扫码获取二维码内容
     * @param source 自定义属性
     * @param gateway_ip  网关ip
     * @param gateway_port 网关端口
     * @param Token 登陆成功的票据
     * @return
     */
    public boolean qrAuthorizeForBJ(String qrstr, String source, String gateway_ip, int gateway_port, String Token)throws PNXAuthClientException, NetException{
        return pnxManager.QRAuthorizeForBJ(qrstr, source, gateway_ip, gateway_port, Token);
    }


    /**
     * 组件支持方法
     * 获取用于 PC网页扫码登录和签名 最后的验证字段
     *
     * @param key       写操作校验的key值
     * @param qrCodeStr 二维码字符串
     * @return String 需要提交服务端进行验证的string
     * @throws PNXAuthClientException 异常
     */
    public String getAuthorizeXml(String key, String qrCodeStr) throws PNXAuthClientException {

        // Without custom attributes, an empty string is sent as the custom source.
        return getAuthorizeXml(key, qrCodeStr, "");
    }


    /**
     * 生成最后校验值的方法接口
     * key ： 写操作key
     * qrCodeStr ： 扫码或其他途径获取的完整二维码字符串
     * userCreInMac ： 登录证书内容, 做证书二次校验；为null时不带证书
     */
    public String getAuthorizeXml(String key, String qrCodeStr, byte[] userCreInMac) throws PNXAuthClientException {
        // A null certificate falls back to the String overload with "". Calling
        // getAuthorizeXml(key, qr, null) with a literal null does not compile, because it matches
        // both the byte[] and the String overloads. Cast the null to pick one.
        if (userCreInMac == null) {
            return getAuthorizeXml(key, qrCodeStr, "");
        }
        // With a certificate, no custom attributes can be given, and "" is always passed as the
        // source.
        return pnxManager.getQRAuthorizeXml(key, qrCodeStr, "", userCreInMac);
    }

    /**
     * 组件支持方法
     * 获取用于 PC网页扫码登录和签名 最后的验证字段
     *
     * @param key             写操作校验的key值（必选）
     * @param qrCodeStr       二维码字符串 （必选）
     * @param customXmlSource 自定义属性，不用提交时设置为""
     * @return String 需要提交服务端进行验证的string
     * @throws PNXAuthClientException 异常
     */
    public String getAuthorizeXml(String key, String qrCodeStr, String customXmlSource) throws PNXAuthClientException {
        // Any value TextUtils.isEmpty accepts, such as "", is normalised to "" before it reaches
        // the manager.
        String source = TextUtils.isEmpty(customXmlSource) ? "" : customXmlSource;
        return pnxManager.getQRAuthorizeXml(key, qrCodeStr, source);
    }


    /**
     * 组件支持方法
     * 注销（删除本地数据）
     *
     * @throws PNXAuthClientException 异常
     */
    public boolean logout() throws PNXAuthClientException {
        return pnxManager.logout();
    }

    /**
     * 用户登出PNXGateway
     *
     * @param Token 认证Token
     * @param addr  地址
     * @param port  端口
     * @return boolean 成功失败
     * @throws PNXAuthClientException 处理异常
     */
    public boolean logout(String Token, String addr, int port) throws PNXAuthClientException {
        return pnxManager.logout(Token, addr, port);

    }

    /**
     * 用户登出IAM服务器
     *
     * @param token 认证Token
     * @param addr  地址
     * @param port  端口
     * @return boolean 成功失败
     * @throws PNXAuthClientException 处理异常
     */
    public boolean logoutIAM(String token, String addr, int port) throws PNXAuthClientException {
        return pnxManager.logoutIAM(token, addr, port);

    }


    /**
     * 跳过CA认证，在校验平台输入用户名和密码获取票据
     *
     * @param gateway_ip   网关ip
     * @param gateway_port 网关端口
     * @param userId       用户名
     * @param password     用户密码
     * @return AuthResult 认证结果
     * @throws PNXAuthClientException 处理异常
     */
    public AuthResult authIAMUserLoginShare(String gateway_ip,
                                            int gateway_port, String userId,
                                            String password) throws PNXAuthClientException, NetException {
        return pnxManager.authIAMUserLoginShare(gateway_ip, gateway_port,
                userId, password);
    }

    /**
     * 获取原文
     *
     * @param gateway_ip   网关IP
     * @param gateway_port 网关端口
     * @return 服务器生成的字符串
     */
    public String getOriginal(String gateway_ip, int gateway_port) {
        return pnxManager.getOriginal(gateway_ip, gateway_port);
    }

    /**
     * CA证书认证
     *
     * @param iam_ip IAM地址
     * @param iam_port IAM端口
     * @param cert_alias 证书的别名
     * @param client_cert_pwd 证书保护密码
     * @return AuthResult
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authIAMLoginShare(String iam_ip, int iam_port,
                                         String cert_alias, String client_cert_pwd) throws PNXAuthClientException, NetException {
        return pnxManager.authIAMLoginShare(iam_ip, iam_port, cert_alias,
                client_cert_pwd);
    }

    /**
     * 软件令牌认证
     *
     * @param iam_ip IAM地址
     * @param iam_port IAM端口
     * @param userName 用户名（工号）
     * @param softOtp 软件令牌生成的口令
     * @return AuthResult
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authIAMSoftOtpLoginShare(String iam_ip, int iam_port,
                                                String userName, String softOtp) throws PNXAuthClientException, NetException {
        return pnxManager.authIAMSoftOtpLoginShare(iam_ip, iam_port, userName,
                softOtp);
    }

    /**
     * 短信口令认证
     *
     * @param iam_ip IAM地址
     * @param iam_port IAM端口
     * @param userName 用户名（工号）
     * @param smsCode 短信验证码
     * @return AuthResult
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authIAMSMSLoginShare(String iam_ip, int iam_port,
                                           String userName, String smsCode) throws PNXAuthClientException, NetException {
        return pnxManager.authIAMSMSLoginShare(iam_ip, iam_port, userName,
                smsCode);
    }

    /**
     * 硬件令牌认证
     *
     * @param iam_ip IAM地址
     * @param iam_port IAM端口
     * @param userName 用户名（工号）
     * @param hardOtp 硬件令牌生成的口令
     * @return AuthResult
     * @throws PNXAuthClientException 异常
     */
    public AuthResult authIAMHardOtpLoginShare(String iam_ip, int iam_port,
                                                String userName, String hardOtp) throws PNXAuthClientException, NetException {
        return pnxManager.authIAMHardOtpLoginShare(iam_ip, iam_port, userName,
                hardOtp);
    }

    /**
     * 获取短信验证码
     *
     * @param iam_ip IAM地址
     * @param iam_port IAM端口
     * @param userName 用户名（工号）
     * @param appCode 应用编码
     * @return String
     * @throws PNXAuthClientException 异常
     */
    public String getSMSCode(String iam_ip, int iam_port,
                                                String userName, String appCode) throws PNXAuthClientException, NetException {
        return pnxManager.getSMSCode(iam_ip, iam_port, userName,
                appCode);
    }

    /**
     * 调用认证平台获取认证属性
     *
     * @param iam_ip   iam地址
     * @param iam_port iam端口
     * @param clientID 应用ID
     * @param secret   应用密钥
     * @param token    认证Token
     * @return 认证属性
     * @throws NetException 网络异常
     */
    public byte[] getIasAuthAttr(String iam_ip, int iam_port,
                                 String clientID, String secret, String token) throws NetException {
        return pnxManager.getIasAuthAttr(iam_ip, iam_port, clientID, secret, token);
    }


    @Override
    protected String getErrorInfo(String errorCode) {
        // This facade maps no error codes to text. Every code yields null here.
        return null;
    }

    /**
     * The GM variant of the proxy. Close it with closeGMSSLProxyServer, not closeProxyServer.
     */
    public String createGMSSLProxyServer(String ServerAddress, int Port) throws PNXAuthClientException {
        return pnxManager.createGMLocalProxyServer(ServerAddress, Port);
    }

    public int closeGMSSLProxyServer(String strLocalServer) throws PNXAuthClientException {
        return pnxManager.closeGMSSLProxyServer(strLocalServer);
    }

    /**
     * 获取本地动态口令
     *
     * @param context
     * @param howLong
     * @param codeDigits
     * @return
     */
    public String getOfflineToken(PnxContext context, Date howLong, int codeDigits) throws PNXAuthClientException {
        return pnxManager.getOfflineToken(context, howLong, codeDigits);
    }

    /**
     * 获取本地动态口令
     * @param context
     * @param howLong
     * @return
     */
    public String getOfflineToken(PnxContext context, Date howLong) throws PNXAuthClientException {
        // Defaults to a six-digit code. For example, getOfflineToken(ctx, date) is the same as
        // getOfflineToken(ctx, date, 6).
        return getOfflineToken(context, howLong, 6);//默认6位数
    }


    /**
     * 登陆有效性的校验
     * @param ip
     * @param port
     *
     * @return 校验结果
     */
    public String checkToken(String ip, int port){
        return pnxManager.checkToken(ip, port);
    }

    public AuthFirstResult authFirstCert(String iam_ip, int iam_port, String cert_alias, String cert_pin) throws PNXAuthClientException, NetException {
        // Each authFirst method only fixes the AuthModeEnum. The two trailing strings mean alias
        // and PIN for MODE_CERT, and user name and credential for the other modes.
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_CERT, cert_alias, cert_pin);
    }

    public AuthFirstResult authFirstUserPwd(String iam_ip, int iam_port, String userName, String passWord) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_PASSWORD, userName, passWord);
    }

    public AuthFirstResult authFirstUserOtp(String iam_ip, int iam_port, String userName, String otp) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_OTP, userName, otp);
    }

    public AuthFirstResult authFirstUserHardOtp(String iam_ip, int iam_port, String userName, String hardOtp) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_HARDOTP, userName, hardOtp);
    }

    public AuthFirstResult authFirstUserFace(String iam_ip, int iam_port, String userName, String faceData) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_FACE, userName, faceData);
    }

    public AuthFirstResult authFirstUserSMS(String iam_ip, int iam_port, String userName, String smsCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserFirst(iam_ip, iam_port, AuthModeEnum.MODE_SMS, userName, smsCode);
    }


    public AuthResult authSecondUserCert(String iam_ip, int iam_port, String cert_alias, String cert_pin, String authCode) throws PNXAuthClientException, NetException {
        // The authSecond methods mirror authFirst with the same mode per credential type. authCode
        // is passed unchanged as the last argument.
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_CERT, cert_alias, cert_pin, authCode);
    }

    public AuthResult authSecondUserPwd(String iam_ip, int iam_port, String userName, String pwd, String authCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_PASSWORD, userName, pwd, authCode);
    }

    public AuthResult authSecondUserFace(String iam_ip, int iam_port, String userName, String faceData, String authCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_FACE, userName, faceData, authCode);
    }

    public AuthResult authSecondUserOtp(String iam_ip, int iam_port, String userName, String otp, String authCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_OTP, userName, otp, authCode);
    }

    public AuthResult authSecondUserHardOtp(String iam_ip, int iam_port, String userName, String hardOtp, String authCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_HARDOTP, userName, hardOtp, authCode);
    }

    public AuthResult authSecondUserSMS(String iam_ip, int iam_port, String userName, String smsCode, String authCode) throws PNXAuthClientException, NetException {
        return pnxManager.authUserSecond(iam_ip, iam_port, AuthModeEnum.MODE_SMS, userName, smsCode, authCode);
    }

    /**
     * 移动端应用选择接口
     *
     * @param ip
     * @param port
     * @param token
     * @param appCode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public MobileAppListResponse getMobileAppList(String ip, int port, String token, String appCode) throws PNXAuthClientException, NetException {
        return pnxManager.getMobileAppList(ip, port, token, appCode);
    }

    /**
     * 动态口令计算
     * @param seed
     * @param alias
     * @param pwd
     * @param calDate
     * @param Digits
     * @return
     */
    public String getOtpCodeWithKey(String seed, String alias, String pwd, Date calDate, int Digits) throws PNXAuthClientException, PKIException {
        return pnxManager.getOtpCodeWithKey(seed, alias, pwd, calDate, Digits);
    }


    /**
     * IAM密码加密接口
     *
     * @param userCode
     * @param passData
     * @return
     * @throws PKIException
     */
    public String encryptPwd(String userCode, String passData) throws PKIException{
        return pnxManager.encryptPwd(userCode, passData);
    }


    public void setIamAppCode(String iamAppCode){
        pnxManager.setIamAppCode(iamAppCode);
    }

    /**
     * IAM获取用户密码输入模式接口
     *
     * @param ip
     * @param port
     * @param userCode
     * @param mode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public UserPassResponse getIAMUserPass(String ip, int port, String userCode, int mode) throws PNXAuthClientException, NetException{
        return pnxManager.getIAMUserPass(ip, port, userCode, mode);
    }

    /**
     * IAM用户校验-获取token接口
     *
     * @param ip
     * @param port
     * @param passData
     * @param mode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public IAMResponse sendIdentifying(String ip, int port, PassData passData, int mode) throws PNXAuthClientException, NetException{
        return pnxManager.sendIdentifying(ip, port, passData, mode);
    }

    /**
     * IAM用户密码修改接口
     *
     * @param ip
     * @param port
     * @param updatePwdData
     * @param userId
     * @param mode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    public IAMResponse updateIAMPwd(String ip, int port, UpdatePwdData updatePwdData, String userId, int mode) throws PNXAuthClientException, NetException{
        return pnxManager.updateIAMPwd(ip, port, updatePwdData, userId, mode);
    }

    /**
     * IAM用户密码添加接口
     *
     * @param ip
     * @param port
     * @param userId
     * @param usercode
     * @param passToken
     * @param passAccount
     * @param mode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     * @throws Exception
     */
    public IAMResponse addUserPass(String ip, int port, String userId, String usercode, String passToken, String passAccount, int mode) throws PNXAuthClientException, NetException, Exception{
        return pnxManager.addUserPass(ip, port, userId, usercode, passToken, passAccount, mode);
    }

    public ProxyServerRequest getProxyAppInfo(String ip, String token, String appServerAddress, int appServerPort) throws PNXAuthClientException {
        return pnxManager.getProxyAppInfo(ip, token, appServerAddress, appServerPort);
    }

    /**
     * This single-argument overload takes the request as a String. It is distinct from
     * createProxyServer(String, int), which takes an address and port.
     */
    public String createProxyServer(String proxyServerRequest) throws PNXAuthClientException {
        return pnxManager.createLocalProxyServer(proxyServerRequest);
    }

}
