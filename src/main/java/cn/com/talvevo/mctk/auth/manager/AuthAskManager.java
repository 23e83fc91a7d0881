/*
 * Runs client login against a gateway and an identity server: it fetches a challenge, signs it
 * with a key found through the IAuthHandler, packs the certificate, signature and algorithm IDs
 * into a request, and sends it through one shared AuthService. That service keeps the gateway
 * address and port between calls. A passed gateway login sets the success flag, which
 * getAppAttribute, createLocalProxyServer(address, port), getAuthResult and getSelectedAppInfo
 * check until the next reset(). The scan-code methods split a comma-separated QR string and can
 * first decrypt a QRAuthENC payload with the enckey from the last auth result. Other methods build
 * password, OTP, SMS and face requests, derive offline OTP codes and wrap password-management
 * calls; most failures are logged, recorded with setErrorCode and rethrown.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.otp.SM3TOTP;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.auth.constant.AuthModeEnum;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.HardCardHandler;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.netConfig.GwReponseParse;
import cn.com.talvevo.mctk.auth.pojo.AddPwdRequest;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.AuthRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeRequest;
import cn.com.talvevo.mctk.auth.pojo.AuthorizeResult;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthRequest;
import cn.com.talvevo.mctk.auth.pojo.IAMResponse;
import cn.com.talvevo.mctk.auth.pojo.IdentifyRequestData;
import cn.com.talvevo.mctk.auth.pojo.IdentityRequest;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppRequest;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.mctk.auth.pojo.SMSRequest;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassRequest;
import cn.com.talvevo.mctk.auth.pojo.UserPassResponse;
import cn.com.talvevo.mctk.auth.service.AuthService;
import cn.com.talvevo.mctk.auth.utils.ImsEncryptUtil;
import cn.com.talvevo.mctk.auth.utils.PwdAes;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.porperties.PropertiesUtils;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectFactory;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证就绪阶段管理类
 */
public class AuthAskManager extends BaseManager {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own simple name rather
     * than AuthAskManager.
     */
    private String TAG= getClass().getSimpleName();
    /**
     * 是否认证成功
     */
    private boolean success = false;
    /**
     * 数字证书签名算法 缺省为SHA256_RSA
     */
    protected PNXClientSignMechanism rsaSignType = PNXClientSignMechanism.SHA256_RSA;
    /**
     * 数字证书签名算法 缺省为SM3_SM2
     */
    protected PNXClientSignMechanism sm2SignType = PNXClientSignMechanism.SM3_SM2;

    /**
     * IAM_APPCODE
     */
    private String iamAppCode = "uiasDemo";


    /**
     * Set only through setHandler. genCertSignData, both getQRAuthorizeXml key paths,
     * getOfflineToken and getOtpCodeWithKey all call into it, so setHandler has to run before any
     * of them; a null handler fails inside their try blocks and comes out as their fallback error
     * codes.
     */
    IAuthHandler authHandler;
    /**
     * One AuthService per manager. The setStrGWIP and setGwPort calls made by the QR, OAuth and
     * logout methods change the gateway for every later call that does not set it again.
     * getAuthResult and decErMaPos2 both read authService.getAuthResult().
     */
    private AuthService authService = new AuthService();

    /**
     * Package-private, so only code in this package can create a manager.
     */
    AuthAskManager() {

    }

    /**
     * 保存数字证书环境句柄到内部属性
     * 
     * @param handler
     * @see AuthAskManager#authHandler
     */
    public void setHandler(IAuthHandler handler) {
        // The handler is stored first and then given this manager's current bind and context, so
        // its key lookups and sessions run in the same environment as the manager.
        this.authHandler = handler;
        this.authHandler.setBind(this.bind);
        this.authHandler.setContext(this.context);
    }


    /**
     * 变更缺省签名算法
     *
     * @param rsaSignType
     * @param sm2SignType
     */
    public void setSignMechanism(PNXClientSignMechanism rsaSignType, PNXClientSignMechanism sm2SignType) {
        // A replacement is taken only when its encryption mechanism fits the slot. For example, an
        // SM2 mechanism passed as rsaSignType is ignored and SHA256_RSA stays. A null argument
        // also leaves the current value.
        if (rsaSignType != null && "RSA".equals(rsaSignType.getEncrptyMechanism())) {
            this.rsaSignType = rsaSignType;
        }
        if (sm2SignType != null && "SM2".equals(sm2SignType.getEncrptyMechanism())) {
            this.sm2SignType = sm2SignType;
        }
    }

    /**
     * Only fetches the gateway challenge through askGWServer, after clearing state. A NetException
     * is logged and rethrown without an error code being recorded; any other failure records
     * C0200501 and is wrapped. The returned text can be signed elsewhere and passed to the
     * authLogin overload that takes certificate and signature bytes.
     */
    protected String authToken(String gateway_ip, int gateway_port) throws PNXAuthClientException, NetException {
        // reset() clears success first, so a failed call never leaves the flag from an earlier
        // login set; the other entry points that call it rely on the same rule.
        reset();

        long beginTime = System.currentTimeMillis();
        String original;
        try {
            original = authService.askGWServer(gateway_ip, gateway_port);
        } catch (NetException e) {
            MLog.e("authToken", "NetException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("authLogin", "authToken", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authToken END Time" + String.valueOf(System.currentTimeMillis() - beginTime));
        return original;
    }

    /**
     * 传入序列化后的证书的二进制文件，传入挑战原文，完整调用整个认证过程
     * return 认证结果
     *
     * @throws PNXAuthClientException
     */
    protected boolean authLogin(String gateway_ip, int gateway_port, String original, byte[] cert, byte[] signedData)
            throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();

        try {
            // No challenge is requested here. The caller supplies the certificate and a signature
            // already made over original; genSignData only Base64-encodes both and picks the
            // algorithm IDs from the certificate type.
            String[] result = genSignData(cert, signedData);
            // Mode "2" is what every gateway certificate login in this class sends; the QR logins
            // send "11" instead.
            AuthRequest request = createAuthRequest(result, original, "2", "");
            AuthResult authinfo = authService.authGWServer(request);
            // isAuthPass either returns true or throws, so success becomes true only on errorcode
            // "0". On that path isAuthPass also saves the user id, OTP seed and app list into the
            // context.
            success = isAuthPass(authinfo);
        } catch (NetException e) {
            // Network failures record C0200502 but keep the NetException type for the caller. A
            // PNXAuthClientException keeps its own code, and any other exception becomes C0200501
            // with the cause attached.
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        // Timing is logged only on the passing path, because every failure leaves through one of
        // the throws above.
        MLog.d("authLogin END Time", String.valueOf(System.currentTimeMillis() - beginTime));

        return success;
    }


    /**
     * 传入证书别名和口令，完整调用整个认证过程
     * return 认证结果
     *
     * @throws PNXAuthClientException
     */
    protected boolean authLogin(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd)
            throws PNXAuthClientException, NetException {
        // Delegates with null attributes; the five-argument overload hands that value straight to
        // authGWServer.
        return authLogin(gateway_ip, gateway_port, cert_alias, cert_pwd, null);
    }

    /**
     * 传入证书别名和口令，完整调用整个认证过程
     * return 认证结果
     *
     * @throws PNXAuthClientException
     */
    protected boolean authLogin(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd,
            HashMap<String, String> attrs) throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();

        try {
            // Full online flow: a fresh challenge is requested, its Base64-decoded bytes are
            // signed with the key found by alias and password, and the request is sent. The
            // signature therefore always covers the challenge fetched in this same call.
            String original = authService.askGWServer(gateway_ip, gateway_port);
            String[] result = genCertSignData(cert_alias, original, cert_pwd);
            AuthRequest request = createAuthRequest(result, original, "2", "");
            // Adds the context's device information as the hardware fingerprint. authLoginShare
            // does the same; authLoginDefault, authLoginForOAuth, the appid/url authLogin and the
            // QR logins do not.
            request.setHardwarefinger(context.getAuthDevInfo());
            // The extra attribute map goes with the request; the four-argument overload passes
            // null here.
            AuthResult authInfo = authService.authGWServer(request, attrs);
            success = isAuthPass(authInfo);
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "Exception", e);
            setErrorCode("C0200501");
            // Unlike the other catch-all blocks, this one also copies the cause's message into the
            // new exception.
            throw new PNXAuthClientException("C0200501", e.getMessage(), e);
        }
        MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - beginTime));

        return success;
    }

    /**
     * Same flow as the four-argument authLogin, including the device fingerprint, but it returns
     * the whole AuthResult instead of a flag and sends no attribute map. The elapsed time is
     * logged in finally, so failed calls are timed too.
     */
    protected AuthResult authLoginShare(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd)
            throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();
        AuthResult authInfo;
        try {
            String original = authService.askGWServer(gateway_ip, gateway_port);
            String[] result = genCertSignData(cert_alias, original, cert_pwd);
            AuthRequest request = createAuthRequest(result, original, "2", "");
            request.setHardwarefinger(context.getAuthDevInfo());
            authInfo = authService.authGWServer(request);
            success = isAuthPass(authInfo);
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        } finally {
            MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - beginTime));
        }

        return authInfo;
    }

    /**
     * OAuth variant: the signed challenge goes with client_id and redirect_uri through
     * authGWServerForOAuth, and the full AuthResult is returned. success still depends on
     * isAuthPass only, with no OAuth-specific check, and the time is logged in finally on every
     * path.
     */
    protected AuthResult authLogin(String gateway_ip, int gateway_port, String appid, String url, String cert_alias,
            String cert_pwd) throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();
        AuthResult authinfo;
        try {
            String original = authService.askGWServer(gateway_ip, gateway_port);
            String[] result = genCertSignData(cert_alias, original, cert_pwd);
            AuthRequest request = createAuthRequest(result, original, "2", "");
            request.setClient_id(appid);
            request.setRedirect_uri(url);
            authinfo = authService.authGWServerForOAuth(request);

            success = isAuthPass(authinfo);
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        } finally {
            MLog.i("authLogin END Time", String.valueOf(System.currentTimeMillis() - beginTime));
        }

        return authinfo;
    }

    /**
     * Signs with an empty alias, so the choice of key entry is left to the handler's
     * queryKeyEntry. Otherwise it matches authLogin, but with no device fingerprint or attribute
     * map.
     */
    protected boolean authLoginDefault(String gateway_ip, int gateway_port, String cert_pwd)
            throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();

        try {
            String original = authService.askGWServer(gateway_ip, gateway_port);
            String[] result = genCertSignData("", original, cert_pwd);
            AuthRequest request = createAuthRequest(result, original, "2", "");
            AuthResult authinfo = authService.authGWServer(request);
            success = isAuthPass(authinfo);
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException:", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException:", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception:", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLoginDefault:END Time " + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;
    }


    /**
     * OAuth证书认证登录
     *
     * @param gateway_ip
     * @param gateway_port
     * @param cert_alias
     * @param cert_pwd
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authLoginForOAuth(String gateway_ip, int gateway_port, String cert_alias, String cert_pwd)
            throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();
        AuthResult authInfo;
        try {
            // The request is sent through authGWServer, just like authLoginShare but without the
            // device fingerprint. The authorization code is fetched separately by oAuthForCode
            // with a server token.
            String original = authService.askGWServer(gateway_ip, gateway_port);
            String[] result = genCertSignData(cert_alias, original, cert_pwd);
            AuthRequest request = createAuthRequest(result, original, "2", "");
            authInfo = authService.authGWServer(request);
            success = isAuthPass(authInfo);
        } catch (NetException e) {
            success = false;
            MLog.e("authLoginForOAuth", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLoginForOAuth", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLoginForOAuth", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("authLoginForOAuth", "END Time:" + String.valueOf(System.currentTimeMillis() - beginTime));
        return authInfo;
    }

    /**
     * Trades a server token for an authorization code. It returns the code when isOAuthPass
     * passes; errors arrive as exceptions from isOAuthPass. The elapsed time is logged in finally
     * on every path.
     */
    protected String oAuthForCode(String ip, int gateway_port, String token, String client_id, String url)
            throws PNXAuthClientException, NetException {
        reset();

        long beginTime = System.currentTimeMillis();
        try {
            // An empty ip or a port of 0 keeps the gateway AuthService already holds. For example,
            // oAuthForCode("", 0, ...) reuses whatever an earlier QR or logout call set.
            if (!TextUtils.isEmpty(ip)) {
                authService.setStrGWIP(ip);
            }
            if (gateway_port != 0) {
                authService.setGwPort(gateway_port);
            }
            AuthRequest request = new AuthRequest();
            request.setClient_id(client_id);
            request.setRedirect_uri(url);
            request.setServer_token(token);
            AuthResult authInfo = authService.oauthForCode(request);
            success = isOAuthPass(authInfo);

            if (success) {
                return authInfo.getAuthorizationCode();
            } else {
                return null;
            }
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        } finally {
            MLog.i("PNXAuthClient", "oAuthForCode END Time" + String.valueOf(System.currentTimeMillis() - beginTime));
        }
    }

    /**
     * Signs the challenge carried in a scanned QR string. Field 0 is the gateway and field 1 the
     * challenge, so "G,C" gives gateway G and challenge C; a non-empty ip replaces G. The port is
     * always written to the service, so 0 is stored as given. The request uses mode "11" and
     * carries the caller's custom attributes.
     */
    protected boolean QRAuth(String QRStr, String ip, int port, String CertId, String CertPwd, String customAttributes)
            throws PNXAuthClientException, NetException {
        reset();
        long beginTime = System.currentTimeMillis();
        try {
            // String.split drops trailing empty fields, so "G," gives one field and is rejected
            // with C0200001, like a string with no comma. A null QRStr throws
            // NullPointerException, which is reported as C0200501.
            String[] qrcode = QRStr.split(",");

            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String original = qrcode[1];

            if (!TextUtils.isEmpty(ip)) {
                gateway_ip = ip;
            }

            authService.setStrGWIP(gateway_ip);
            authService.setGwPort(port);

            String[] result = genCertSignData(CertId, original, CertPwd);
            // createAuthRequest URL-encodes customAttributes, so a null value fails there and is
            // reported by the catch-all as C0200501.
            AuthRequest request = createAuthRequest(result, original, "11", customAttributes);
            AuthResult authinfo = authService.authGWServer(request);

            success = isAuthPass(authinfo);
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;
    }

    /**
     * Same as the six-argument QRAuth, but it always uses the gateway from the QR string and
     * leaves the service port unchanged.
     */
    protected boolean QRAuth(String QRStr, String CertId, String CertPwd, String customAttributes)
            throws PNXAuthClientException, NetException {
        reset();
        long beginTime = System.currentTimeMillis();
        try {

            String[] qrcode = QRStr.split(",");

            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String original = qrcode[1];
            authService.setStrGWIP(gateway_ip);

            String[] result = genCertSignData(CertId, original, CertPwd);
            AuthRequest request = createAuthRequest(result, original, "11", customAttributes);
            AuthResult authinfo = authService.authGWServer(request);
            success = isAuthPass(authinfo);

        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;
    }

    /**
     * Delegates with ip null, so the gateway written in the QR string is used.
     */
    protected boolean ScanedQRcode(String QRStr, int gateway_port) throws PNXAuthClientException, NetException {

        return ScanedQRcode(QRStr, gateway_port, null);
    }

    /**
     * Tells the gateway that a QR code was scanned. It reads the gateway and code value from the
     * QR string, sends the scan request over an httpclient connection and returns whether the
     * reply's errorcode is "0". It sets success to false on errors but never sets it to true.
     */
    protected boolean ScanedQRcode(String QRStr, int gateway_port, String ip)
            throws PNXAuthClientException, NetException {
        reset();
        MLog.i(TAG,"ScanedQRcode QRStr = >" + QRStr);
        long beginTime = System.currentTimeMillis();
        boolean equals;
        try {
            String[] qrcode = QRStr.split(",");

            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String qRauthEnc = qrcode[0];
            // A first field of "QRAuthENC" marks an encrypted payload in field 1. decErMaPos2
            // decrypts it, and the plain text is split again so the usual gateway,value layout
            // applies. If no auth result with an enckey is available, this fails with C0200503.
            if(TextUtils.equals("QRAuthENC",qRauthEnc)) {
                String encData = qrcode[1];
                String QRStr1 = decErMaPos2(encData);
                qrcode = QRStr1.split(",");
            }
            String gateway_ip = qrcode[0];
            String original = qrcode[1];

            // A non-null, non-empty ip replaces the QR gateway. Unlike QRAuth, nothing is written
            // into the shared AuthService.
            if (ip != null && !ip.isEmpty()) {
                gateway_ip = ip;
            }

            // The SSL mode is read from properties on each call, and the connection is built here
            // directly rather than through AuthService.
            int sslmode = PropertiesUtils.getSSLMode();
            ConnectParam param = new ConnectParam(gateway_ip, gateway_port, "", sslmode);
            // The code value is appended to the query exactly as it appears in the QR string, with
            // no encoding.
            param.setPath("jit_qrcode_scanning?jit_qrcode=" + original);
            byte[] retxml = ConnectFactory.getConnect("httpclient").connServer(param);

            // A null reply returns false, with no exception and no error code recorded.
            if (retxml == null)
                return false;
            AuthResult authinfo = GwReponseParse.parseAuthXml(retxml);
            // A reply whose errorcode is null throws NullPointerException, which is reported as
            // C0200501.
            equals = authinfo.getErrorcode().equals("0");
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        // The elapsed time is logged only when the answer is false; a true answer returns before
        // the log line.
        if (equals) {
            return true;
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));
        return false;
    }


    /**
     * Variant of ScanedQRcode that puts authcenter/ before the path and does not recognise the
     * QRAuthENC form, so fields 0 and 1 are always taken as gateway and code value.
     */
    protected boolean ScanedQRcodeForHB(String QRStr, int gateway_port, String ip)
            throws PNXAuthClientException, NetException {
        reset();
        long beginTime = System.currentTimeMillis();
        boolean equals;
        try {
            String[] qrcode = QRStr.split(",");

            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String original = qrcode[1];

            if (ip != null && !ip.isEmpty()) {
                gateway_ip = ip;
            }

            int sslmode = PropertiesUtils.getSSLMode();
            ConnectParam param = new ConnectParam(gateway_ip, gateway_port, "", sslmode);
            param.setPath("authcenter/jit_qrcode_scanning?jit_qrcode=" + original);
            byte[] retxml = ConnectFactory.getConnect("httpclient").connServer(param);

            if (retxml == null)
                return false;
            AuthResult authinfo = GwReponseParse.parseAuthXml(retxml);
            equals = authinfo.getErrorcode().equals("0");
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        if (equals) {
            return true;
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));
        return false;
    }

    /**
     * Delegates with ip null and port 0: the QR gateway is used and the service keeps its current
     * port.
     */
    protected boolean QRAuthorize(String QRStr, String customAttributes) throws PNXAuthClientException, NetException {
        return QRAuthorize(QRStr, customAttributes, null, 0);
    }

    /**
     * Confirms a scanned login on the gateway. After any decryption the QR string needs at least
     * three fields: gateway, random value and app flag. For example, "G,R,F" sends random R and
     * flag F to G. No reset() runs first, and success is set from the server's answer.
     */
    protected boolean QRAuthorize(String QRStr, String customAttributes, String ip, int port)
            throws PNXAuthClientException, NetException {
        long beginTime = System.currentTimeMillis();
        try {
            String[] qrcode = QRStr.split(",");
            // There are two length checks. This one makes fields 0 and 1 readable for the
            // QRAuthENC test; the second, after any decryption, makes sure the app flag in field 2
            // exists.
            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String qRauthEnc = qrcode[0];
            if(TextUtils.equals("QRAuthENC",qRauthEnc)) {
                String encData = qrcode[1];
                String QRStr1 = decErMaPos2(encData);
                qrcode = QRStr1.split(",");
            }
            if (qrcode.length <= 2) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String random = qrcode[1];
            String appFlag = qrcode[2];
            if (ip != null && !ip.isEmpty()) {
                gateway_ip = ip;
            }
            authService.setStrGWIP(gateway_ip);
            // A port of 0 keeps the port the service already has.
            if (port != 0) {
                authService.setGwPort(port);
            }
            AuthorizeRequest request = new AuthorizeRequest(random, appFlag, customAttributes);
            AuthorizeResult result = authService.qrAuthorize(request);
            success = result.isSuccess();
            // A refusal becomes a PNXAuthClientException that carries the server's own code and
            // message; the catch below records that code as the error code.
            if (!success) {
                throw new PNXAuthClientException(result.getCode(), result.getMessage());
            }
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException ", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception ", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;

    }

    /**
     * 扫码认证登录（HB）
     *
     * @param QRStr            解析后的二维码信息
     * @param customAttributes 组件自定义属性
     * @param ip               认证ip
     * @param port             认证port
     * @param token            解析二维码时服务端返回的token
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected boolean QRAuthorizeForHb(String QRStr, String customAttributes, String ip, int port, String token)
            throws PNXAuthClientException, NetException {
        long beginTime = System.currentTimeMillis();
        try {
            String[] qrcode = QRStr.split(",");
            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String qRauthEnc = qrcode[0];
            if(TextUtils.equals("QRAuthENC",qRauthEnc)) {
                String encData = qrcode[1];
                String QRStr1 = decErMaPos2(encData);
                qrcode = QRStr1.split(",");
            }
            if (qrcode.length <= 2) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String random = qrcode[1];
            String appFlag = qrcode[2];
            if (ip != null && !ip.isEmpty()) {
                gateway_ip = ip;
            }
            authService.setStrGWIP(gateway_ip);
            if (port != 0) {
                authService.setGwPort(port);
            }
            AuthorizeRequest request = new AuthorizeRequest(random, appFlag, customAttributes);
            // The same as QRAuthorize, except the request also carries the token and is sent
            // through qrAuthorizeForHB.
            request.setToken(token);
            AuthorizeResult result = authService.qrAuthorizeForHB(request);
            success = result.isSuccess();
            if (!success) {
                throw new PNXAuthClientException(result.getCode(), result.getMessage());
            }
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException ", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception ", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;

    }

    /**
     * 扫码认证登录（BJ）
     *
     * @param QRStr            解析后的二维码信息
     * @param customAttributes 组件自定义属性
     * @param ip               认证ip
     * @param port             认证port
     * @param token            解析二维码时服务端返回的token
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected boolean QRAuthorizeForBJ(String QRStr, String customAttributes, String ip, int port, String token)
            throws PNXAuthClientException, NetException {
        long beginTime = System.currentTimeMillis();
        try {
            String[] qrcode = QRStr.split(",");
            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200001");
            }
            String qRauthEnc = qrcode[0];
            if(TextUtils.equals("QRAuthENC",qRauthEnc)) {
                String encData = qrcode[1];
                String QRStr1 = decErMaPos2(encData);
                qrcode = QRStr1.split(",");
            }
            if (qrcode.length <= 2) {
                throw new PNXAuthClientException("C0200001");
            }
            String gateway_ip = qrcode[0];
            String random = qrcode[1];
            String appFlag = qrcode[2];
            if (ip != null && !ip.isEmpty()) {
                gateway_ip = ip;
            }
            authService.setStrGWIP(gateway_ip);
            if (port != 0) {
                authService.setGwPort(port);
            }
            AuthorizeRequest request = new AuthorizeRequest(random, appFlag, customAttributes);
            // The same as QRAuthorizeForHb, except the request is sent through qrAuthorizeForBJ.
            request.setToken(token);
            AuthorizeResult result = authService.qrAuthorizeForBJ(request);
            success = result.isSuccess();
            if (!success) {
                throw new PNXAuthClientException(result.getCode(), result.getMessage());
            }
        } catch (NetException e) {
            success = false;
            MLog.e("PNXAuthClient", "NetException ", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("PNXAuthClient", "PNXAuthClientException ", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("PNXAuthClient", "Exception ", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
        MLog.i("PNXAuthClient", "authLogin END Time" + String.valueOf(System.currentTimeMillis() - beginTime));

        return success;

    }

    /**
     * Builds the same authorization request as QRAuthorizeForHb but returns it instead of sending
     * it: the request XML is Base64-encoded. The QR string is used as given, without QRAuthENC
     * handling, and fields 1 and 2 are the random value and app flag. Any exception inside ends as
     * C0200129.
     */
    protected String getQRAuthorizeXml(String token, String QRStr, String customAttributes)
            throws PNXAuthClientException {
        try {
            String[] qrcode = QRStr.split(",");
            if (qrcode.length <= 1) {
                // This C0200000 exception is caught by the catch-all below and becomes the cause
                // of a C0200129.
                throw new PNXAuthClientException("C0200000",
                        new Exception("二维码格式有误"));
            }
            String random = qrcode[1];
            // A string with exactly two fields passes the check above and throws
            // ArrayIndexOutOfBoundsException here, which is also reported as C0200129.
            String appFlag = qrcode[2];
            AuthorizeRequest request = new AuthorizeRequest(random, appFlag, customAttributes);
            request.setToken(token);

            // Both getBytes and new String use the platform default charset.
            return new String(Base64.encode(request.generateXML().getBytes()));
        } catch (Exception e) {
            MLog.e(TAG, "getQRAuthorizeXml exception", e);
            throw new PNXAuthClientException("C0200129", e);
        }
    }


    /**
     * Like the three-argument form, but the request XML is sealed in a PKCS#7 digital envelope
     * addressed to the public key in certData, then Base64-encoded. The envelope is built on the
     * handler's session, so setHandler must have run first.
     */
    protected String getQRAuthorizeXml(String token, String QRStr, String customAttributes, byte[] certData)
            throws PNXAuthClientException {

        try {
            // Accepts raw certificate bytes or a Base64 text form: when the bytes test as Base64,
            // they go through convertBase64 and are then decoded before X509Cert parses them.
            if (Parser.isBase64Encode(certData)) {
                certData = Parser.convertBase64(certData);
                certData = Base64.decode(certData);
            }

            String[] qrcode = QRStr.split(",");
            if (qrcode.length <= 1) {
                throw new PNXAuthClientException("C0200000",
                        new Exception("二维码格式有误"));
            }
            String random = qrcode[1];
            String appFlag = qrcode[2];

            AuthorizeRequest request = new AuthorizeRequest(random, appFlag, customAttributes);
            request.setToken(token);

            // 取得证书
            X509Cert cert = new X509Cert(certData);

            // 取得数字信封类
            PKCS7 p7 = new PKCS7(authHandler.getSession());
            P7Param param = new P7Param();
            X509Cert[] certs = new X509Cert[] { cert };

            // 创建会话密钥和密钥算法
            Mechanism symmetricsAlgorithm;
            JKey symmetricsKey;
            Mechanism[] asymmetricAlgorithm = new Mechanism[1];
            // The ciphers follow the recipient key. An SM2 public key gets a new 16-byte SM4 key
            // from a software-library session, SM4_ECB for the content, SM2_RAW to wrap the key,
            // and the envelope marked as SM format. Any other key gets a 24-byte DESede key, CBC
            // with a random 8-byte IV and RSA PKCS#1 wrapping.
            if ("SM2_Public".equals(cert.getPublicKey().getKeyType())) {
                JCrypto jcrypto = JCrypto.getInstance();
                Session sessionsoft = jcrypto.openSession("JSOFT_LIB", null);
                Mechanism keyGen = new Mechanism("SM4");
                symmetricsKey = sessionsoft.generateKey(keyGen, 16);
                symmetricsAlgorithm = new Mechanism("SM4_ECB");
                asymmetricAlgorithm[0] = new Mechanism("SM2_RAW");
                p7.setIsSMP7(true);
            } else {
                // generateKey(24) gives the 24 bytes a three-key DESede key needs.
                symmetricsKey = new JKey("DESede", this.generateKey(24));
                symmetricsAlgorithm = new Mechanism("DESede/CBC/PKCS7Padding");

                // 创建一个随机数生成器
                SecureRandom sRandom = new SecureRandom();
                // 产生一个随机算法对称加密的模式参数 (iv) 为8字节
                byte[] iv = new byte[8];
                sRandom.nextBytes(iv);// 获取随机字节流，填入刚刚定义的数组中
                CBCParam cbc = new CBCParam();
                cbc.setIv(iv);
                symmetricsAlgorithm.setParam(cbc);
                asymmetricAlgorithm[0] = new Mechanism("RSA/ECB/PKCS1PADDING");
            }
            // certs and asymmetricAlgorithm are parallel arrays: one recipient, with its
            // key-wrapping mechanism at index 0.
            param.SetEnvParam(symmetricsKey, symmetricsAlgorithm, certs, asymmetricAlgorithm);

            // 生成数字信封
            String srcxml = request.generateXML();
            // The default-charset bytes of the XML are enveloped, and the encoded envelope is
            // returned as Base64 text.
            return new String(Base64.encode(p7.genP7_Env(srcxml.getBytes(), param)));
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e(TAG, "getQRAuthorizeXml exception", e);
            throw new PNXAuthClientException("C0200129", e);
        }
    }

    /**
     * Returns field 2 of the raw string, the app flag in the layout QRAuthorize expects, without
     * QRAuthENC decryption. A null string or fewer than three fields records and throws C0200001.
     */
    public String GetAppNameFromQRStr(String QRStr) throws PNXAuthClientException {
        try {
            return QRStr.split(",")[2];
        } catch (Exception e) {
            setErrorCode("C0200001");
            throw new PNXAuthClientException("C0200001");
        }
    }

    /**
     * 用户认证登出服务
     *
     * @return true 成功，false 失败
     * @throws PNXAuthClientException
     */
    public boolean logout() throws PNXAuthClientException {
        // The log line is written before the service call, so it appears even if
        // authService.logout fails; the returned flag is AuthService's own result.
        MLog.i("logout", " logout finish");
        return authService.logout();
    }

    /**
     * Points the shared AuthService at the given gateway before logging out with the token. Those
     * settings stay for later calls.
     */
    public boolean logout(String token, String addr, int port) throws PNXAuthClientException {

        authService.setStrGWIP(addr);
        authService.setGwPort(port);

        return authService.logout(token);
    }

    /**
     * Logs out from the identity server directly: the token goes in a token header to the
     * logoutService path, with SSL mode fixed at 1 rather than read from properties. An empty
     * token fails at once with C0000503, and any Throwable from the request becomes C0000501. It
     * returns true or throws and never records an error code.
     */
    public boolean logoutIAM(String token, String ip, int port) throws PNXAuthClientException {
        // Only whether a token is present is logged, not its value.
        MLog.i("logout", "logout token present:" + !TextUtils.isEmpty(token));
        if (TextUtils.isEmpty(token)) {
            throw new PNXAuthClientException("C0000503");
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("token", token);

        MLog.i("logout", "strGWIP:" + ip + ",gwPort:" + port);
        ConnectParam param = new ConnectParam(ip, port, "authcenter/jit_client/logoutService", 1);
        param.setHeaderParams(headerParams);

        try {
            NetExecutors.getHttpExecutor().execute(param);
            MLog.i("logout", "logOut success");
            return true;
        } catch (Throwable e) {
            MLog.e("logout", "logout", e);
            throw new PNXAuthClientException("C0000501", e);
        }
    }

    /**
     * Reads field 3 of the QR string, decrypting a QRAuthENC payload first, and formats it with
     * the default pattern. Any failure, including a missing field 3 or a non-numeric value,
     * records and throws C0200001 with the cause.
     */
    public String GetQRTimeFromQRStr(String QRStr) throws PNXAuthClientException {
        try {
            String[] qrcode = QRStr.split(",");
            String qRauthEnc = qrcode[0];
            if(TextUtils.equals("QRAuthENC",qRauthEnc)) {
                String encData = qrcode[1];
                QRStr = decErMaPos2(encData);
            }
            return timeStamp2Date(QRStr.split(",")[3], null);
        } catch (Exception e) {
            setErrorCode("C0200001");
            throw new PNXAuthClientException("C0200001", e);
        }
    }

    /**
     * @param seconds    时间戳
     * @param formatTime 显示的时间格式
     * @return
     */
    private String timeStamp2Date(String seconds, String formatTime) {
        // Empty input, or the literal text "null", gives an empty string rather than an error.
        if (TextUtils.isEmpty(seconds) || "null".equals(seconds)) {
            return "";
        }

        if (TextUtils.isEmpty(formatTime)) {
            formatTime = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(formatTime);
        // The number is passed to Date as milliseconds since the epoch and formatted in the
        // default time zone. A non-numeric value throws NumberFormatException back to the caller.
        return sdf.format(new Date(Long.valueOf(seconds)));
    }


    /**
     * 生成签名数据时，区分证书类型
     *
     * @param cert
     * @param signedData
     * @return
     * @throws PNXAuthClientException
     */
    private String[] genSignData(byte[] cert, byte[] signedData) throws PNXAuthClientException {
        long beginTime = System.currentTimeMillis();
        // Starts from the RSA mechanism pair and switches to the SM2 pair only for an SM2
        // certificate, so any other key type is labelled with the RSA IDs.
        String signalGid = rsaSignType.getEncrptyMechanism();
        String algid = rsaSignType.getDigestMechanism();
        try {
            X509Cert x509 = new X509Cert(cert);
            /**
             * 判断是否是SM2证书，是则使用SM2签名算法，否则使用RSA签名算法。
             */
            if (CommonUtil.isSM2Cert(x509)) {
                signalGid = sm2SignType.getEncrptyMechanism();
                algid = sm2SignType.getDigestMechanism();
            }
            // This result layout is shared with genCertSignData, and createAuthRequest and
            // createIAMAuthRequest read it by index: [0] Base64 certificate, [1] Base64 signature,
            // [2] encryption mechanism, [3] digest mechanism. Reordering it breaks both builders.
            String[] result = { new String(Base64.encode(cert)), new String(Base64.encode(signedData)), signalGid, algid };
            MLog.i("PNXAuthClient", "getCertSingData END Time" + String.valueOf(System.currentTimeMillis() - beginTime));
            return result;

        } catch (Exception e) {
            // Any parse or encoding failure becomes C0200703; it is logged at info level, not
            // error.
            MLog.i("genSignData", "Exception", e);
            String errorCode = "C0200703";
            throw new PNXAuthClientException(errorCode, e);
        }
    }

    /**
     * 生成签名数据时，区分证书类型
     *
     * @param alias
     * @param original
     * @param pwd
     * @return
     * @throws PNXAuthClientException
     */
    private String[] genCertSignData(String alias, String original, String pwd) throws PNXAuthClientException {
        // Three choices move together: the signing mechanism given to the session, plus the
        // encryption and digest IDs reported to the server. All three switch to the SM2 values
        // when the stored certificate is SM2.
        String mechanismType = rsaSignType.getSignMechanism();
        String signalGid = rsaSignType.getEncrptyMechanism();
        String algid = rsaSignType.getDigestMechanism();
        try {

            // The handler finds the key entry by alias and password; a PNXAuthClientException it
            // throws is passed on unchanged by the first catch.
            KeyEntry keyEntry = authHandler.queryKeyEntry(alias, pwd);
            /**
             * 判断是否是SM2证书，是则使用SM2签名算法，否则使用RSA签名算法。
             */
            if (CommonUtil.isSM2Cert(keyEntry.getCert())) {
                mechanismType = sm2SignType.getSignMechanism();
                signalGid = sm2SignType.getEncrptyMechanism();
                algid = sm2SignType.getDigestMechanism();
            }

            // The challenge arrives as Base64 text, and the signature is made over its decoded
            // bytes, not over the text.
            byte[] srcByte = Base64.decode(original);
            Session session = authHandler.getSession();
            byte[] signedData = session.sign(new Mechanism(mechanismType), keyEntry.getKey(), srcByte);
            String[] result = { new String(Base64.encode(keyEntry.getCert().getEncoded())),
                                new String(Base64.encode(signedData)), signalGid, algid };
            return result;

        } catch (PNXAuthClientException e) {
            MLog.e("genCertSignData", "PNXAuthClientException", e);
            throw e;
        } catch (IOException e) {
            // An IOException anywhere in decoding, lookup or signing maps to C0200001.
            MLog.e("genCertSignData", "IOException", e);
            throw new PNXAuthClientException("C0200001", e);
        } catch (Exception e) {
            MLog.e("genCertSignData", "Exception", e);
            String errorcode;
            // The fallback code depends on the handler: failures under a HardCardHandler report
            // C0200701, and under other handlers C0200202.
            if (isHardCard()) {
                errorcode = "C0200701";
            } else {
                errorcode = "C0200202";
            }
            throw new PNXAuthClientException(errorcode, e);
        }

    }


    /**
     * Copies the four entries of a genSignData or genCertSignData result into a gateway
     * AuthRequest, together with the challenge and the mode.
     */
    private AuthRequest createAuthRequest(String[] certSingData, String original, String authmode,
            String customAttributes) {
        AuthRequest authreq = new AuthRequest();
        authreq.setAuthmode(authmode);
        authreq.setCERTB64(certSingData[0]);
        authreq.setSINGDATA(certSingData[1]);
        authreq.setSIGNALGID(certSingData[2]);
        authreq.setALGID(certSingData[3]);
        authreq.setORIGINAL(original);

        try {
            // customAttributes is URL-encoded as UTF-8. UTF-8 is a standard charset, so the catch
            // below does not fire for it. A null value throws NullPointerException from
            // URLEncoder, which reaches the caller's catch-all.
            authreq.setCustomAttributes(URLEncoder.encode(customAttributes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The client IP is a fixed literal, not read from the device.
        authreq.setClientip("10.0.2.2");

        return authreq;
    }


    /**
     * Turns a gateway result into true or an exception. A null result reports C0200501. A non-"0"
     * errorcode also reports C0200501, with the text "[E] M" for errorcode E and message M. On a
     * pass it saves the user id, OTP seed and app list with proxy port into the context, which
     * getOfflineToken and getProxyAppInfo read later; it never returns false.
     */
    private boolean isAuthPass(AuthResult authinfo) throws PNXAuthClientException {
        boolean isPass = true;
        if (null == authinfo) {
            throw new PNXAuthClientException("C0200501");
        }

        if (!"0".equals(authinfo.getErrorcode())) {
            String g_msg = CommonUtil.appendStrings("[", authinfo.getErrorcode(), "] ", authinfo.getErrormsg());
            throw new PNXAuthClientException("C0200501", g_msg);
        }

        // Only non-empty values are written, so an empty user id or seed leaves any earlier stored
        // value in place.
        if (!TextUtils.isEmpty(authinfo.getUserid()))
            this.context.setSettingsParam("opt_userid", authinfo.getUserid());
        if (!TextUtils.isEmpty(authinfo.getOtpseed()))
            this.context.setSettingsParam("opt_seeds", authinfo.getOtpseed());
        if (null != authinfo.getAppinfos()) {
            AppInfo[] appInfos = authinfo.getAppinfos();
            String appinfo = JSON.toJSONString(appInfos);
            // The app list and proxy port go to the separate "jitapp" settings group, and only
            // when the result carries an app list.
            this.context.setSettingsParam("appinfos", appinfo, "jitapp");
            this.context
                    .setSettingsParam("proxyPort", authinfo.getProxyPort(), "jitapp");
        }

        return isPass;
    }

    /**
     * 判断OAuth认证是否通过
     *
     * @param authinfo
     * @return
     * @throws PNXAuthClientException
     */
    private boolean isOAuthPass(AuthResult authinfo) throws PNXAuthClientException {
        boolean isPass = true;
        String g_msg;
        if (null == authinfo) {
            throw new PNXAuthClientException("C0200501");
        }
        // This one gateway code is reported as C0200503 with the server's text, and any other
        // non-"0" code as C0200501. Unlike isAuthPass, nothing is saved in the context.
        if ("A00F0D09".equals(authinfo.getErrorcode())) {
            g_msg = CommonUtil.appendStrings("[", authinfo.getErrorcode(), "] ", authinfo.getErrormsg());
            throw new PNXAuthClientException("C0200503", g_msg);
        }
        if (!"0".equals(authinfo.getErrorcode())) {
            g_msg = CommonUtil.appendStrings("[", authinfo.getErrorcode(), "] ", authinfo.getErrormsg());
            throw new PNXAuthClientException("C0200501", g_msg);
        }

        return isPass;
    }

    /**
     * Fills sum bytes from SecureRandom, except bytes 1, 2 and 4, whose unsigned values are drawn
     * to add up to 255. Byte 1 is in 0..254, byte 2 in 0..(254 minus byte 1), and byte 4 takes the
     * rest, so it is at least 1. For example, 100 and 50 give byte 4 = 105.
     */
    private byte[] generateKey(int sum) {
        long begin = System.currentTimeMillis();
        byte[] encrypt = new byte[sum];
        int numtemp = 0;
        int numtemp1 = 0;
        for (int i = 0; i < sum; i++) {
            SecureRandom roll = new SecureRandom();
            if (i == 1) {
                numtemp = roll.nextInt(255);
                encrypt[1] = (byte) (numtemp & 0xFF);
            } else if (i == 2) {
                numtemp1 = roll.nextInt(255 - numtemp);
                encrypt[2] = (byte) (numtemp1 & 0xFF);
            } else if (i == 4) {
                numtemp = 255 - numtemp - numtemp1;
                encrypt[4] = (byte) (numtemp & 0xFF);
            } else {
                encrypt[i] = (byte) (roll.nextInt(256) & 0xFF);
            }
        }
        long end = System.currentTimeMillis();
        return encrypt;
    }


    /**
     * 获取应用相关属性
     *
     * @param strServerAddress 服务端地址
     * @param serverPort       服务器端口
     * @throws PNXAuthClientException
     */
    protected byte[] getAppAttribute(String strServerAddress, int serverPort, String strAttributeKey)
            throws PNXAuthClientException {
        // Needs a passed gateway login in this manager since the last reset(); otherwise C0200503
        // is thrown without calling the service.
        if (!success) {
            throw new PNXAuthClientException("C0200503");
        }
        return authService.getAppAttribute(strServerAddress, serverPort, strAttributeKey);
    }

    /**
     * 创建应用代理服务
     *
     * @param appServerAddress 应用服务器地址
     * @param appServerPort    应用服务器端口号
     * @return 成功返回本地地址
     * @throws PNXAuthClientException
     */
    protected String createLocalProxyServer(String appServerAddress, int appServerPort) throws PNXAuthClientException {
        // Same success check as getAppAttribute, so a proxy can be opened only after a passed
        // login.
        if (!success) {
            throw new PNXAuthClientException("C0200503");
        }
        return authService.createAppProxyService(appServerAddress, appServerPort);
    }

    /**
     * 获取认证结果
     *
     * @return
     */
    protected AuthResult getAuthResult() {
        // Returns null rather than throwing until a login has set success; otherwise the value
        // comes from authService.getAuthResult().
        if (!success) {
            return null;
        }
        return authService.getAuthResult();
    }

    /**
     * 获取当前已选中的应用
     *
     * @return
     */
    protected AppInfo getSelectedAppInfo() {
        // Same null-until-logged-in rule as getAuthResult.
        if (!success) {
            return null;
        }
        return authService.getSelectedAppInfo();
    }

    /**
     * 关闭本地服务
     *
     * @param strLocalServer
     * @throws PNXAuthClientException
     */
    protected int closeLocalProxyServer(String strLocalServer) throws PNXAuthClientException {
        // No success check, so a proxy can still be closed after a later reset has cleared the
        // flag.
        return authService.closeAppProxyService(strLocalServer);
    }

    /**
     * Fetches a challenge and reports failure by returning null, recording C0200502 for any
     * exception, network or not. Unlike authToken, it does not reset state first.
     */
    public String getOriginal(String gatewayIp, int gatewayPort) {
        String original = "";
        try {
            original = authService.askGWServer(gatewayIp, gatewayPort);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorCode("C0200502");
            return null;
        }
        return original;
    }

    /**
     * Fetches application attributes with an HTTP request whose query carries the client id,
     * secret and access token exactly as given. The raw response bytes are returned unparsed, and
     * a NetException passes up with no error code recorded. The log line shows only the address,
     * port and client id.
     */
    public byte[] getIasAuthAttr(String ip, int port, String clientID, String secret, String token)
            throws NetException {
        MLog.e("getIasAuthAttr ", "@gw_ip=" + ip + ", @gw_port="
                + port + ",@clientID=" + clientID);
        String uri = String.format("/uap/v1/api/app/attr?client_id=%s&client_secret=%s&access_token=%s", clientID,
                secret, token);
        ConnectParam param = new ConnectParam(ip, port, uri, 1);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("content-type", "application/json;chartset=uft-8");
        param.setHeaderParams(headerParams);
        param.setAbort(false);
        byte[] ret = NetExecutors.getHttpExecutor().execute(param);

        return ret;
    }

    /**
     * Extends the base reset, so every entry point that calls reset() also drops the success flag
     * before doing any work.
     */
    @Override
    protected void reset() {
        super.reset();
        success = false;
    }


    /**
     * True only for a HardCardHandler; a null handler counts as not a hard card. genCertSignData
     * uses it to choose its fallback error code.
     */
    protected boolean isHardCard() {
        if (authHandler instanceof HardCardHandler) {
            return true;
        }

        return false;
    }

    /**
     * pnx-web7认证服务器，证书认证
     *
     * @param iam_ip
     * @param iam_port
     * @param cert_alias
     * @param cert_pwd
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authIAMLoginShare(String iam_ip, int iam_port, String cert_alias, String cert_pwd)
            throws PNXAuthClientException, NetException {
        reset();

        try {
            // Here the challenge comes from the identity server. It is signed through the same
            // genCertSignData path as the gateway logins and sent with mode "_2_".
            String original = authService.askIAMServer(iam_ip, iam_port);
            String[] result = genCertSignData(cert_alias, original, cert_pwd);
            IAMAuthRequest request = createIAMAuthRequest(result, original, "_2_");
            AuthResult authinfo = authService.authIAMServer(iam_ip, iam_port, request);
            // Only the exception matters here: the boolean is not kept, so success stays as
            // reset() left it and the checked accessors still refuse. The context values from
            // isAuthPass are still saved.
            isAuthPass(authinfo);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXClientException e) {
            // Any PNXClientException is rewrapped with the same code. The last catch reports
            // C0200502 without calling setErrorCode.
            success = false;
            MLog.e("authLogin exception", e.toString(), e);
            setErrorCode(e.getErrorCode());
            throw new PNXAuthClientException(e.getErrorCode(), e);
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin exception", e.toString(), e);
            throw new PNXAuthClientException("C0200502", e);
        }
    }


    /**
     * pnx-web7认证服务器，账号密码认证
     *
     * @param iam_ip
     * @param iam_port
     * @param userName
     * @param userPwd
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authIAMUserLoginShare(String iam_ip, int iam_port, String userName, String userPwd)
            throws PNXAuthClientException, NetException {
        reset();

        try {
            // The password goes into the request unchanged, while the request is marked encryption
            // "true" with type "2".
            IAMAuthRequest request = createIAMUserAuthRequest(userName, userPwd);
            AuthResult authinfo = authService.authIAMServer(iam_ip, iam_port, request);
            isAuthPass(authinfo);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }

    }


    /**
     * pnx-web7认证服务器，软令牌认证
     *
     * @param iam_ip
     * @param iam_port
     * @param userName
     * @param softToken
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authIAMSoftOtpLoginShare(String iam_ip, int iam_port, String userName, String softToken)
            throws PNXAuthClientException, NetException {
        reset();
        try {
            // Soft OTP login with mode "_13_"; as in the other identity-server logins, success is
            // left false.
            IAMAuthRequest request = createIAMSoftOtpAuthRequest(userName, softToken);
            AuthResult authinfo = authService.authIAMServer(iam_ip, iam_port, request);
            isAuthPass(authinfo);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }

    }

    /**
     * pnx-web7认证服务器，硬令牌认证
     *
     * @param iam_ip
     * @param iam_port
     * @param userName
     * @param hardOtp
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authIAMHardOtpLoginShare(String iam_ip, int iam_port, String userName, String hardOtp)
            throws PNXAuthClientException, NetException {
        reset();

        try {
            // Hard-token login with mode "_3_"; success is likewise left false.
            IAMAuthRequest request = createIAMHardOtpAuthRequest(userName, hardOtp);
            AuthResult authinfo = authService.authIAMServer(iam_ip, iam_port, request);
            isAuthPass(authinfo);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }

    }

    /**
     * pnx-web7认证服务器，短信认证
     *
     * @param iam_ip
     * @param iam_port
     * @param userName
     * @param smsCode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authIAMSMSLoginShare(String iam_ip, int iam_port, String userName, String smsCode)
            throws PNXAuthClientException, NetException {
        reset();

        try {
            // SMS-code login with mode "_5_"; success is likewise left false.
            IAMAuthRequest request = createIAMSMSAuthRequest(userName, smsCode);
            AuthResult authinfo = authService.authIAMServer(iam_ip, iam_port, request);
            isAuthPass(authinfo);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }

    }

    /**
     * pnx-iam获取短信验证码
     *
     * @param iam_ip
     * @param iam_port
     * @param sms_name 短信类型名称
     * @param appCode 应用标识
     * @return 服务端返回结果
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected String getSMSCode(String iam_ip, int iam_port, String sms_name, String appCode)
            throws PNXAuthClientException, NetException {
        reset();
        try {
            // Asks for an SMS code and returns the server's reply text unparsed. reset() has
            // already cleared success, so asking for a code also ends an earlier login's access to
            // the checked accessors.
            SMSRequest request = createIAMSMSRequest(sms_name, appCode);
            String authResult = authService.authIAMSMSServer(iam_ip, iam_port, request);
            return authResult;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }

    }

    /**
     * 使用认证结果中的enckey以SM4解密加密的二维码内容
     */
    private String decErMaPos2(String encData) throws PKIException, PNXAuthClientException {
        MLog.i(TAG, "authService = >" + authService);
        // The key is the enckey of authService.getAuthResult(). If there is no result or no
        // enckey, this fails with C0200503, so encrypted QR strings can be read only after a login
        // that provided one.
        AuthResult authResult = authService.getAuthResult();
        MLog.i(TAG, "authResult = >" + authResult);
        if(authResult==null||authResult.getEnckey()==null){
            MLog.e(TAG, "authResult OR authResult.getEnckey is null");
           throw new PNXAuthClientException("C0200503");
        }
        JCrypto jc = JCrypto.getInstance();
        // The software library is initialised on each call before a session is opened; the
        // decrypted bytes become a String in the platform default charset.
        jc.initialize("JSOFT_LIB", null);
        Session session = jc.openSession("JSOFT_LIB");
        Mechanism sm4 = new Mechanism("SM4_ECB");
        byte[] QRStrBin = session
                .decrypt(sm4, new JKey("SM4", Base64.decode(authResult.getEnckey())), Base64.decode(encData));
        String QRStr = new String(QRStrBin);
        MLog.i(TAG, "decErMaPos2 QRStr =>" + QRStr);
        return QRStr;

    }

    /**
     * 创建GMSSL服务正向代理
     * @return 代理服务器地址
     * @throws PNXAuthClientException
     */
    protected String createGMLocalProxyServer(String appServerAddress, int appServerPort) throws PNXAuthClientException {

        // No success check, unlike createLocalProxyServer(address, port).
        return authService.createGMProxyService(appServerAddress, appServerPort);
    }

    /**
     * 关闭gmsslProxySid
     *
     * @param strLocalServer
     * @throws PNXAuthClientException
     */
    protected int closeGMSSLProxyServer(String strLocalServer) throws PNXAuthClientException {
        // No success check, like closeLocalProxyServer.
        return authService.closeGMSSLProxyServer(strLocalServer);
    }


    /**
     * Maps the genCertSignData result onto the identity server's field names; the caller supplies
     * the mode, and the client IP is the same fixed literal as in createAuthRequest.
     */
    private IAMAuthRequest createIAMAuthRequest(String[] certSingData, String original, String authmode) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode(authmode);
        authreq.setCertB64(certSingData[0]);
        authreq.setP1SignData(certSingData[1]);
        authreq.setSignAlgId(certSingData[2]);
        authreq.setAlgId(certSingData[3]);
        authreq.setOriginal(original);
        authreq.setClientIp("10.0.2.2");

        return authreq;
    }


    /**
     * Password login request: mode "_4_", the configurable app code, and the flags encryption
     * "true" and type "2", with the password copied unchanged.
     */
    private IAMAuthRequest createIAMUserAuthRequest(String userName, String pwd) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode("_4_");
        authreq.setAppcode(iamAppCode);
        authreq.setClientIp("10.0.2.2");
        authreq.setEncryption("true");
        authreq.setEncrypttype("2");

        authreq.setUsername(userName);
        authreq.setPassword(pwd);

        return authreq;
    }

    /**
     * 获取离线动态口令
     *
     * @param ctx
     * @param date
     * @param digits
     * @return
     * @throws PNXAuthClientException
     */
    protected String getOfflineToken(PnxContext ctx, Date date, int digits)
            throws PNXAuthClientException {

        // Reads the user id and seed that isAuthPass saved. If either is missing, it throws
        // C0200503, asking for a new login.
        String userID = this.context.getSettingsParam("opt_userid");
        String seeds = this.context.getSettingsParam("opt_seeds");

        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(seeds)) {
            throw new PNXAuthClientException("C0200503", "令牌已过期,请重新认证");
        }

        try {
            JCrypto jCrypto = JCrypto.getInstance();
            jCrypto.initialize("JSOFT_LIB", null);
            Session session = jCrypto.openSession("JSOFT_LIB");

            // The key comes from the upper-cased user id: SHA-256 gives 32 bytes, bytes 0..15
            // become the AES key and bytes 16..31 the CBC IV. The same id therefore always yields
            // the same key pair for the stored seed.
            byte[] dig = session.digest(new Mechanism("SHA256"), userID.toUpperCase().getBytes());
            byte[] aesKey = new byte[16];
            byte[] iv = new byte[16];
            System.arraycopy(dig, 0, aesKey, 0, 16);
            System.arraycopy(dig, 16, iv, 0, 16);

            Mechanism aes = new Mechanism("AES/CBC/PKCS7Padding");
            CBCParam cbc = new CBCParam();
            cbc.setIv(iv);
            aes.setParam(cbc);

            // The stored seed is Base64 ciphertext; its AES-CBC plaintext is the secret handed to
            // SM3TOTP along with the handler's session.
            byte[] dec = session.decrypt(aes, new JKey("AES", aesKey), Base64.decode(seeds));

            SM3TOTP sm3TOPT = new SM3TOTP(dec, authHandler.getSession());
            sm3TOPT.setDigits(digits);
            // Any Throwable, a missing handler included, becomes C0200003 carrying the cause's
            // message.
            return sm3TOPT.generateSM3TOTP(date, 0);
        } catch (Throwable e) {
            MLog.e(TAG, "getOfflineToken", e);
            throw new PNXAuthClientException("C0200003", e.getMessage(), e);
        }
    }

    /**
     * 校验令牌
     *
     * @param strGWIP
     * @param gwPort
     * @return
     */
    protected String checkToken(String strGWIP, int gwPort) {

        // Delegates to AuthService with the given gateway; there is no reset and no error mapping
        // here.
        return authService.checkToken(strGWIP, gwPort);
    }

    /**
     * Lists mobile apps for an app code and token, always with app type "Android". reset() runs
     * first, so success is cleared even though no login takes place.
     */
    protected MobileAppListResponse getMobileAppList(String iam_ip, int iam_port, String token, String appCode)
            throws PNXAuthClientException, NetException {
        reset();
        try {
            MobileAppRequest request = new MobileAppRequest();
            request.setAppCode(appCode);
            request.setToken(token);
            request.setAppType("Android");
            MobileAppListResponse response = authService.getMobileAppList(iam_ip, iam_port, request);
            return response;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
    }


    private IAMAuthRequest createIAMSoftOtpAuthRequest(String userName, String softOtp) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode("_13_");
        authreq.setAppcode(iamAppCode);
        authreq.setClientIp("10.0.2.2");

        authreq.setUsername(userName);
        authreq.setOtpCode(softOtp);

        return authreq;
    }


    private IAMAuthRequest createIAMHardOtpAuthRequest(String userName, String hardOtp) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode("_3_");
        authreq.setAppcode(iamAppCode);
        authreq.setClientIp("10.0.2.2");

        authreq.setUsername(userName);
        authreq.setOtpCode_hard(hardOtp);

        return authreq;
    }


    private IAMAuthRequest createIAMSMSAuthRequest(String userName, String smsCode) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode("_5_");
        authreq.setAppcode(iamAppCode);
        authreq.setClientIp("10.0.2.2");

        authreq.setUsername(userName);
        authreq.setSmsCode(smsCode);

        return authreq;
    }


    private SMSRequest createIAMSMSRequest(String sms_name, String appCode) {
        SMSRequest request = new SMSRequest();
        request.setAppCode(appCode);
        request.setSms_name(sms_name);
        return request;
    }

     /**
     * 通用二次认证
     * @param iam_ip
     * @param iam_port
     * @param modeEnum
     * @param userName
     * @param pwd
     * @param authCode
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthResult authUserSecond(String iam_ip, int iam_port, AuthModeEnum modeEnum, String userName, String pwd,String authCode)
            throws PNXAuthClientException, NetException {
        reset();
        try {
            IAMAuthRequest request = new IAMAuthRequest();
            // The second string changes meaning with the mode. For MODE_CERT it is the key
            // password and userName is the alias; otherwise it is the OTP code, password, face
            // data or SMS code. A mode that matches no branch sends the empty request with only
            // mode and authCode set. A null modeEnum throws NullPointerException, reported as
            // C0200501.
            if (modeEnum.equals(AuthModeEnum.MODE_CERT)){
                String original = authService.askIAMServer(iam_ip, iam_port);
                String[] result = genCertSignData(userName, original, pwd);
                request = createIAMAuthRequest(result, original, "_2_");
            } else if (modeEnum.equals(AuthModeEnum.MODE_OTP)){
                request = createIAMSoftOtpAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_HARDOTP)){
                request = createIAMHardOtpAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_PASSWORD)){
                request = createIAMUserAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_FACE)){
               request = createIAMFaceAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_SMS)){
                request = createIAMSMSAuthRequest(userName, pwd);
            }
            // The enum's mode replaces whatever the builder set; for example, "_13_" from the soft
            // OTP builder is replaced by MODE_OTP's getMode() value.
            request.setAuthmode(modeEnum.getMode());
            // authCode is added only in this second step. The result is returned without
            // isAuthPass, so no context values are saved and success stays false.
            request.setAuthCode(authCode);
            AuthResult authinfo = authService.authIAMSecond(iam_ip, iam_port, request);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
    }


     /**
     * 通用一次认证
     *
     * @param iam_ip
     * @param iam_port
     * @param modeEnum
     * @param userName
     * @param pwd
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected AuthFirstResult authUserFirst(String iam_ip, int iam_port, AuthModeEnum modeEnum, String userName, String pwd)
            throws PNXAuthClientException, NetException {
        reset();
        try {
            IAMAuthRequest request = new IAMAuthRequest();
            // Builds the request exactly as authUserSecond does, minus authCode; the server's
            // AuthFirstResult is returned without checking.
            if (modeEnum.equals(AuthModeEnum.MODE_CERT)){
                String original = authService.askIAMServer(iam_ip, iam_port);
                String[] result = genCertSignData(userName, original, pwd);
                request = createIAMAuthRequest(result, original, "_2_");
            } else if (modeEnum.equals(AuthModeEnum.MODE_OTP)){
                request = createIAMSoftOtpAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_HARDOTP)){
                request = createIAMHardOtpAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_PASSWORD)){
                request = createIAMUserAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_FACE)){
                request = createIAMFaceAuthRequest(userName, pwd);
            } else if (modeEnum.equals(AuthModeEnum.MODE_SMS)){
                request = createIAMSMSAuthRequest(userName, pwd);
            }
            request.setAuthmode(modeEnum.getMode());
            AuthFirstResult authinfo = authService.authIAMFirst(iam_ip, iam_port, request);
            return authinfo;
        } catch (NetException e) {
            success = false;
            MLog.e("authLogin", "NetException", e);
            setErrorCode("C0200502");
            throw e;
        } catch (PNXAuthClientException e) {
            success = false;
            MLog.e("authLogin", "PNXAuthClientException", e);
            setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            success = false;
            MLog.e("authLogin", "exception", e);
            setErrorCode("C0200501");
            throw new PNXAuthClientException("C0200501", e);
        }
    }

    /**
     * 通过密钥获取OtpCode
     *
     * @param seed
     * @param alias
     * @param pwd
     * @param date
     * @param digits
     * @return
     * @throws PNXAuthClientException
     * @throws PKIException
     */
    protected String getOtpCodeWithKey(String seed, String alias, String pwd, Date date,
            int digits) throws PNXAuthClientException, PKIException {
        try {
            // The password is set on the handler before the key entry is read with it.
            authHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyEntry = authHandler.getKeyEntry(alias, pwd);
            X509Cert x509cert = keyEntry.getCert();
            // The wrapping mechanism follows the certificate's key type through getAsyMechanism;
            // any key type other than RSA or SM2 yields null.
            Mechanism asymmetricAlgorithm = getAsyMechanism(x509cert.getPublicKey());
            Mechanism symmetricAlgorithm = new Mechanism("SM4_ECB");
            // The session must be a JExtCardLib; otherwise the cast throws ClassCastException,
            // which is reported as C0200001 with its message. The Base64-decoded seed is decrypted
            // with the private key, with SM4_ECB passed as the symmetric mechanism.
            byte[] decData = ((JExtCardLib)authHandler.getSession())
                    .asyDecrypt(asymmetricAlgorithm, keyEntry.getKey(), Base64.decode(seed), symmetricAlgorithm);

            // Unlike getOfflineToken, SM3TOTP is built here without a session.
            SM3TOTP sm3TOPT = new SM3TOTP(decData);
            sm3TOPT.setDigits(digits);
            return sm3TOPT.generateSM3TOTP(date, 0);

        } catch (PNXClientException e) {
            // Handler errors keep their code and description; a PKIException is passed on
            // unchanged by the next catch.
            MLog.e("OtpCodeWithKey", "PNXClientException", e);
            throw new PNXAuthClientException(e.getErrorCode(), e.getErrorDesc());
        } catch (PKIException e) {
            MLog.e("OtpCodeWithKey", "PKIException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("OtpCodeWithKey", "Exception", e);
            PNXAuthClientException ae = new PNXAuthClientException("C0200001", e.getMessage());
            throw ae;
        }
    }

    /**
     * 返回userName加密后的用户密码
     *
     * @param userName
     * @param pwd
     * @return
     * @throws PKIException
     */
    protected String encryptPwd(String userName, String pwd) throws PKIException {
        JCrypto jCrypto = JCrypto.getInstance();
        jCrypto.initialize("JSOFT_LIB", null);
        Session session = jCrypto.openSession("JSOFT_LIB");
        // The same SHA-256 split as getOfflineToken (key = digest bytes 0..15, IV = bytes 16..31),
        // but over the user name as given, not upper-cased, so "ab" and "AB" give different
        // ciphertexts. Both name and password are read in the default charset.
        byte[] dig = session.digest(new Mechanism("SHA256"), userName.getBytes());
        byte[] aesKey = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(dig, 0, aesKey, 0, 16);
        System.arraycopy(dig, 16, iv, 0, 16);
        Mechanism aes = new Mechanism("AES/CBC/PKCS7Padding");
        CBCParam cbc = new CBCParam();
        cbc.setIv(iv);
        aes.setParam(cbc);
        byte[] se = session.encrypt(aes, new JKey("AES", aesKey), pwd.getBytes());

        return Base64.encodeToString(se);
    }

    /**
     * Replaces the app code used by every identity-server request builder called afterwards.
     */
    public void setIamAppCode(String iamAppCode) {
        this.iamAppCode = iamAppCode;
    }


    /**
     * 获取用户密码信息
     * @param iam_ip
     * @param iam_port
     * @param userName
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected UserPassResponse getIAMUserPass(String iam_ip, int iam_port, String userName,int userType)
            throws PNXAuthClientException, NetException {
        // Only the user name goes into the request; userType is passed to the service on its own.
        UserPassRequest request = new UserPassRequest();
        request.setUserName(userName);
        return authService.getUserPass(iam_ip, iam_port, request,userType);
    }
    /**
     * 重置用户密码流程：发送身份确认信息
     * @param iam_ip
     * @param iam_port
     * @param passData
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected IAMResponse sendIdentifying(String iam_ip, int iam_port, PassData passData,int userType)
            throws PNXAuthClientException, NetException {
        // Copies the identity fields from passData and adds the current time in milliseconds. It
        // serialises them to JSON and runs that through ImsEncryptUtil.generateKeyTemp with the
        // user id; the processed JSON and the user id are both sent.
        IdentifyRequestData requestData = new IdentifyRequestData();
        requestData.setUserId(passData.getUserId());
        requestData.setNoticeType(passData.getNoticeType());
        requestData.setPassId(passData.getPassId());
        requestData.setSessionId(passData.getSessionId());
        requestData.setTimestamp(String.valueOf(System.currentTimeMillis()));
        String request = JSON.toJSONString(requestData);
        String param = ImsEncryptUtil.generateKeyTemp(request,passData.getUserId());
        IdentityRequest identityRequest = new IdentityRequest();
        identityRequest.setParamJson(param);
        identityRequest.setUserId(passData.getUserId());

        return authService.sendIAMIdentify(iam_ip, iam_port, identityRequest,userType);
    }



    /**
     * 修改用户密码
     * @param iam_ip
     * @param iam_port
     * @param updatePwdData
     * @param userId
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     */
    protected IAMResponse updateIAMPwd(String iam_ip, int iam_port, UpdatePwdData updatePwdData, String userId,int userType)
            throws PNXAuthClientException, NetException {
        // Same pattern as sendIdentifying: the JSON of updatePwdData is run through
        // generateKeyTemp with userId and sent together with userId.
        String request = JSON.toJSONString(updatePwdData);
        String paramJson = ImsEncryptUtil.generateKeyTemp(request,userId);
        UpdatePwdRequest pwdRequest = new UpdatePwdRequest();
        pwdRequest.setParamJson(paramJson);
        pwdRequest.setUserId(userId);
        return authService.updateIAMPwd(iam_ip, iam_port, pwdRequest,userType);
    }
    /**
     * 添加用户密码  userId 和 usercode 二选一
     * @param iam_ip    主机ip
     * @param iam_port  主机port
     * @param userId    用户唯一标识
     * @param usercode  用户登录名
     * @param passToken 密码，提交前以passAccount派生的密钥加密
     * @param passAccount 当前用户名
     * @param userType
     * @return
     * @throws PNXAuthClientException
     * @throws NetException
     * @throws Exception
     */
    protected IAMResponse addUserPass(String iam_ip, int iam_port,String userId,String usercode,String passToken,String passAccount, int userType)
            throws PNXAuthClientException, NetException, Exception {
        // The key is characters 8 to 23 of the 32-character MD5 hex of passAccount, a 16-character
        // string handed to PwdAes with the password. Only the processed password is sent. A null
        // passAccount throws NullPointerException out of stringToMD5.
        String paKey = stringToMD5(passAccount);
        String key = (paKey).substring(8,24);
        String passSecret = PwdAes.aesEncrypt(passToken,key);
        AddPwdRequest addPwdRequest = new AddPwdRequest();
        addPwdRequest.setUserId(userId);
        addPwdRequest.setUsercode(usercode);
        addPwdRequest.setPassAccount(passAccount);
        addPwdRequest.setPassToken(passSecret);
        return authService.addIAMUserPwd(iam_ip, iam_port, addPwdRequest,userType);
    }

    /**
     * 字符串MD5摘要（十六进制）
     *
     * @param string
     * @return
     */
    public static String stringToMD5(String string) {
        byte[] hash;
        try {
            // The UTF-8 bytes are hashed. Both checked exceptions return null, though MD5 and
            // UTF-8 are required on standard Java platforms.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte becomes exactly two lowercase hex digits: values below 0x10 get a leading
            // zero, so 0x0A gives "0a" and 0xAB gives "ab". The 16 digest bytes therefore always
            // give 32 characters.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Face login request: mode "_6_" with the caller's Base64 face data.
     */
    private IAMAuthRequest createIAMFaceAuthRequest(String userName, String faceBase64) {
        IAMAuthRequest authreq = new IAMAuthRequest();
        authreq.setAuthmode("_6_");
        authreq.setAppcode(iamAppCode);
        authreq.setClientIp("10.0.2.2");

        authreq.setUsername(userName);
        authreq.setFaceData(faceBase64);
        return authreq;
    }

    /**
     * Maps an RSA public key to RSA PKCS#1 and an SM2 public key to SM2_RAW; any other type
     * returns null.
     */
    private Mechanism getAsyMechanism(JKey publicKey){
        Mechanism asymmetricAlgorithm = null;
        if (publicKey.getKeyType().equals("RSA_Public")) {
            asymmetricAlgorithm = new Mechanism("RSA/ECB/PKCS1PADDING");
        }

        if (publicKey.getKeyType().equals("SM2_Public")) {
            asymmetricAlgorithm = new Mechanism("SM2_RAW");
        }

        return asymmetricAlgorithm;
    }

    /**
     * Rebuilds the app list and proxy port that isAuthPass saved in the "jitapp" settings and
     * passes them, with the gateway address, token and target server, to AuthService. Without a
     * stored list it throws C0200503, so a gateway login that returned app infos has to come
     * first.
     */
    protected ProxyServerRequest getProxyAppInfo(String gateIp,String token,String appServerAddress, int appServerPort) throws PNXAuthClientException {
        String appinfos = context.getSettingsParam("appinfos", "jitapp");
        String proxyPort = context.getSettingsParam("proxyPort", "jitapp");
        AppInfo[] infos= JSON.parseObject(appinfos,AppInfo[].class);
        if (TextUtils.isEmpty(appinfos)) {
            throw new PNXAuthClientException("C0200503");
        }

        return authService.getProxyAppInfo(gateIp, infos, token, proxyPort,appServerAddress,appServerPort);
    }

    /**
     * Overload that takes a request string and passes it straight to AuthService; unlike the
     * address/port form, it does not check success.
     */
    protected String createLocalProxyServer(String request)throws PNXAuthClientException{
        return authService.createAppProxyService(request);
    }
}
