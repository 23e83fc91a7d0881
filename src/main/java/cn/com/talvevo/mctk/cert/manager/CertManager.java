package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Generates RSA key pairs and P10 requests, asks the CA for certificates through the gateway, and
 * stores the results with the configured certificate handler.
 */
public class CertManager extends BaseManager {

    private static Object object_lock = new Object();

    private String TAG = getClass().getSimpleName();

    /**
     * 证书处理者
     */
    ICertHandler certHandler = null;

    /**
     * 保存证书容器id
     */
    private String ckID = "";

    /**
     * RSA容器ID
     */
    private String rsaCkID = "";

    /**
     * 设置证书处理者
     * @param certHandler 证书处理者
     */
    public void setCertHandler(ICertHandler certHandler) {
        this.certHandler = certHandler;

        // The handler receives the bind and context this manager holds at this moment. A null
        // handler fails here after the field has already been replaced.
        certHandler.setBind(bind);
        certHandler.setContext(context);
    }

    /**
     * 生成RSA证书
     * @param credential 身份凭证
     * @param pwd 口令
     * @param gatewayIp 网关地址
     * @param gatewayPort 网关端口
     */
    protected boolean genRSACert(String credential, String pwd, String gatewayIp, int gatewayPort, int keySize) throws PNXCertException, NetException {

        // Overload that passes a null attribute map to the full method.
        return genRSACert(credential, pwd, gatewayIp, gatewayPort, keySize, null);
    }

    /**
     * 生成RSA证书
     * @param credential 身份凭证
     * @param pwd 口令
     * @param gatewayIp 网关地址
     * @param gatewayPort 网关端口
     */
    public boolean genRSACertWithAttribute(String credential, String pwd, String gatewayIp, int gatewayPort, int keySize, Map<String, String> androidAttrMap) throws PNXCertException, NetException {

        CertResponse certRep = null;
        String p10alias = null;
        P10RequestData p10req = null;
        boolean flag = false;
        JKeyPair keyPair = null;

        try {

            MLog.i("CertSize", "keySize:" + keySize);

            // 设置口令
            certHandler.setPrivateKeyPassWord(pwd);
            // 生成P10
            p10req = genRSAP10(credential, keySize);
            String p10_str = p10req.getP10Request();

            // 生成P10别名
            p10alias = genP10Alias(p10_str);
            MLog.e("p10alias", p10alias);
            // 向CA请求证书
            certRep = requestCertsFromCA(credential, p10_str, p10_str, gatewayIp, gatewayPort, androidAttrMap);

            // A rejected response returns false instead of throwing; because the alias is already
            // set, the finally block still deletes the new key.
            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("genRSACert", "request RSA cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "PNXClientException", e);
            // Client errors are rethrown as certificate errors that keep the same code and
            // description.
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACert", "request RSA cert Exception", e);
            // Any other failure, including runtime errors such as an unset handler, surfaces as
            // C0100103 with the cause attached.
            throw new PNXCertException("C0100103", e);
        } finally {

            // Runs on every exit, including the early false return and thrown errors. After
            // success, an old certificate serial carried in the response is deleted. If no alias
            // was made, nothing new exists to undo. Otherwise the key and certificate generated in
            // this call are removed.
            if (flag || p10alias == null) {
                if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                    delOldCert(certRep.getOldCertSn());
                }
            } else {
                // Hardware handlers hold the new key under the container ID and software handlers
                // under the P10 alias, so cleanup must use the matching identifier.
                if (certHandler instanceof HardHandler) {

                    if (p10req != null) {
                        // 请求失败时删除本次生成的证书和密钥
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    // 请求失败时删除本次生成的证书和密钥
                    deleteExistCert(p10alias);
                }
            }
        }
        return flag;
    }

    /**
     * 生成RSA证书
     * @param credential 身份凭证
     * @param pwd 口令
     * @param gatewayIp 网关地址
     * @param gatewayPort 网关端口
     */
    public boolean genRSACert(String credential, String pwd, String gatewayIp, int gatewayPort, int keySize,
            Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException, NetException {

        CertResponse certRep = null;
        String p10alias = null;
        P10RequestData p10req = null;
        boolean flag = false;
        JKeyPair keyPair = null;

        try {

            MLog.i("CertSize", "keySize:" + keySize);

            // 设置口令
            certHandler.setPrivateKeyPassWord(pwd);
            // 生成P10
            p10req = genRSAP10(credential, keySize);
            String p10_str = p10req.getP10Request();

            // 生成P10别名
            p10alias = genP10Alias(p10_str);
            MLog.e("p10alias", p10alias);

            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);

            // 向CA请求证书
            certRep = requestCertsFromCA(credential, p10_str, p10_str, gatewayIp, gatewayPort, mcsCertMap);

            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("genRSACert", "request RSA cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACert", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {

            if (flag || p10alias == null) {
                if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                    delOldCert(certRep.getOldCertSn());
                }
            } else {
                if (certHandler instanceof HardHandler) {

                    if (p10req != null) {
                        // 请求失败时删除本次生成的证书和密钥
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    // 请求失败时删除本次生成的证书和密钥
                    deleteExistCert(p10alias);
                }
            }

        }

        return flag;
    }
    
    public boolean genRSACertWithSubject(String transactionID, String authCode, String pwd, int httpType,
            String gatewayIp, int gatewayPort, String serverInterface, int keySize, String subject, Map<CertAndroidAttrEnum, String> androidAttrMap)
            throws PNXCertException, NetException {
        reset();

        CertResponse certRep = null;
        String p10alias = null;
        P10RequestData p10req = null;
        boolean flag = false;
        JKeyPair keyPair = null;

        try {

            MLog.i("CertSize", "keySize:" + keySize);

            // 设置口令
            certHandler.setPrivateKeyPassWord(pwd);
            // 生成P10
            p10req = genRSAP10(subject, keySize, pwd);
            String p10_str = p10req.getP10Request();
            
            // 生成P10别名
            p10alias = genP10Alias(p10_str);
            MLog.i("p10alias", p10alias);

            Map<String, String> mcsCertMap = new HashMap<String, String>();
            // A null attribute map throws here; that error is wrapped as C0100103, and the new key
            // is deleted because the alias already exists.
            for(Iterator<Entry<CertAndroidAttrEnum, String>> it = androidAttrMap.entrySet().iterator(); it.hasNext();) {
                Entry<CertAndroidAttrEnum, String> entry = it.next();
                mcsCertMap.put(entry.getKey().getAttr(), entry.getValue());
            }
            
            // 向CA请求证书
            certRep = requestCertsFromCA(transactionID, authCode, p10_str, p10_str, httpType, gatewayIp, gatewayPort, serverInterface, mcsCertMap);

            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("genRSACertWithSubject", "request RSA cert PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACertWithSubject", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "genRSACertWithSubject", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACertWithSubject", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            
            // Unlike the other two generators, success here never deletes an old certificate named
            // in the response; the finally block only removes this call's key after a failure.
            if (!flag && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    
                    if (p10req != null) {
                        // 请求失败时删除本次生成的证书和密钥
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    // 请求失败时删除本次生成的证书和密钥
                    deleteExistCert(p10alias);
                }
            }
            
        }

        return flag;
    }
    

}
