package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.util.EnumMap;
import java.util.Map;

/**
 * Subclass of BaseManager that requests certificates from a CA through a P10 request and stores
 * them through certHandler; certHandler must be set before any gen method is called.
 */
public class CertManager extends BaseManager {

    ICertHandler certHandler = null;

    public String genRSACertWithAlias(String credential, String pwd,
                                      String gatewayIp, int gatewayPort, int keySize,
                                      EnumMap<CertAndroidAttrEnum, String> androidAttrMap)
            throws PNXCertException, NetException {
        // State is reset before any step, so an error code set by an earlier call does not carry
        // over.
        reset();
        boolean success = false;
        String p10alias = null;
        P10RequestData p10req = null;
        JKeyPair keypair=null;
        try {
            MLog.i("CertSize", "keySize:"+keySize);
            certHandler.setPrivateKeyPassWord(pwd);
            // 获取P10请求
            p10req = genRSAP10(credential, keySize);
            String p10_str = p10req.getP10Request();

            // The alias is derived from the public key inside the P10, so saveRSACert can later
            // find the signing certificate by the same key.
            p10alias = genP10Alias(p10_str);
            MLog.i("p10alias", p10alias);
            // 请求证书
            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
            // The same P10 string is sent in both P10 arguments.
            CertResponse certRep = requestCertsFromCA(credential, p10_str,
                    p10_str, gatewayIp, gatewayPort, mcsCertMap);
            // 校验证书响应
            boolean isVerifyFailed = verfiyCertResponseFail(certRep, "RSA",true);
            if (isVerifyFailed) {
                throw new PNXCertException("C0100105");
            }

            // 保存证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true,keypair);
            success = true;
        } catch (PNXCertException e) {
            MLog.e("genRSACertWithAlias", "request RSA cert PNXCertException",
                    e);
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACertWithAlias", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACertWithAlias", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACertWithAlias", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        } finally {
            // The alias is set only once a key was generated, so cleanup runs only when there is
            // something to remove. A HardHandler store is keyed by CKID, other handlers by the
            // alias.
            if (!success && p10alias != null) {
                // 删除证书库中保存的证书
                if (certHandler instanceof HardHandler) {
                    if (p10req != null) {
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    deleteExistCert(p10alias);
                }
            }
        }
        return p10alias;
    }

    /**
     * 验证证书
     * 
     * @return true:验证失败,false:验证通过
     */
    public boolean verfiyCertResponseFail(CertResponse reponse,
                                           String algType, boolean isNewCert) {
        String p7b = reponse.getP7b();
        String doubleP7b = reponse.getDoubleP7b();
        if (CommonUtil.isEmpty(p7b)) {
            setErrorCode("C0100105");
            return true;
        }
        if (CommonUtil.isEmpty(doubleP7b)) {
            // 只有签名证书
            return false;
        } else {
            // 双证
            if ("RSA".equals(algType)) {
                if (isNewCert) {
                    if (CommonUtil.isEmpty(reponse.getDoubleEncryptedSessionKey())
                            || CommonUtil.isEmpty(reponse.getSessionKeyAlg())
                            || CommonUtil.isEmpty(reponse.getDoubleEncryptedPrivateKey())) {
                        setErrorCode("C0100105");
                        return true;
                    }
                }
            } else {
                // SM2
                if (isNewCert) {
                    if (CommonUtil.isEmpty(reponse.getDoubleEncryptedPrivateKey())) {
                        setErrorCode("C0100105");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private P10RequestData genRSAP10(String credential, int keySize)
            throws PNXCertException {

        String subject = createSubject(credential);
        P10RequestData requestData = null;
        try {
            requestData = certHandler.genP10Request(subject, "RSA",
                    keySize);
        } catch (PNXCertException e) {
            MLog.e("genRSAP10", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genRSAP10", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return requestData;
    }
    
    /**
     * The credential is passed as the subject itself, not through createSubject as in the
     * two-argument form.
     */
    private P10RequestData genRSAP10(String credential, int keySize, String pwd)
            throws PNXCertException {
        P10RequestData requestData = null;
        try {
            requestData = certHandler.genP10RequestWithSubject(credential, "RSA", keySize, pwd);
        } catch (PNXCertException e) {
            MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
        return requestData;
    }

    /**
     * 产生p10的别名，算法为SHA1算公钥摘要，并base64编码
     */
    private String genP10Alias(String p10) throws PNXCertException {

        String alias = null;
        try {
            Session session = JCrypto.getInstance().openSession(
                    "JSOFT_LIB", null);
            PKCS10 pKCS10Parser = new PKCS10(session);
            pKCS10Parser.load(p10.getBytes());
            JKey key = pKCS10Parser.getPubKey();
            Mechanism mech = new Mechanism("SHA1");
            byte[] dig = session.digest(mech, key.getKey());
            alias = new String(Base64.encode(dig));
        } catch (PKIException e) {
            MLog.e("genP10Alias", "generate P10 pubkey digest PKIException", e);
            throw new PNXCertException("C0100109", e);
        }

        return alias;
    }

    private void saveRSACert(CertResponse certResp, String p10alias,
            String ckid, boolean isSave, JKeyPair keypair) throws Exception {
        // The signing certificate is the one whose public key gives the same alias as the P10. If
        // the last certificate is reached without a save, C0100113 is thrown.
        X509Cert[] certs = this.getP7bCert(certResp, false);
        if (certs != null && certs.length > 0) {
            for (int i = 0; i < certs.length; i++) {
                // 根据p10alias生成的的公钥摘要，判断签名证书
                if (p10alias.equals(getSoftAlias(certs[i].getPublicKey()))) {
                    if (certResp.getDoubleP7b() == null
                            || certResp.getDoubleP7b().isEmpty()) {
                        // 单证
                        certHandler.saveCert(ckid, certs[i]);
                        return;
                    } else {
                        // The encryption certificate is paired with the signing certificate by
                        // equal subject. If no subject matches, the loop moves on to the next
                        // signing certificate.
                        X509Cert[] doubleCerts = this.getP7bCert(certResp, true);
                        for (X509Cert doubleCert : doubleCerts) {
                            if (certs[i].getSubject()
                                    .equals(doubleCert.getSubject())) {
                                certHandler.saveDoubleCert(
                                        ckid,
                                        certs[i],
                                        doubleCert,
                                        certResp.getDoubleEncryptedSessionKey(),
                                        certResp.getSessionKeyAlg(),
                                        certResp.getDoubleEncryptedPrivateKey(),
                                        isSave,keypair);
                                return;
                            }
                        }
                    }
                }
                // This is checked after the match test, so a match on the last certificate returns
                // before the throw.
                if (i == certs.length - 1)
                    throw new PNXCertException("C0100113",new Exception());
            }
        }
    }

    private X509Cert[] getP7bCert(CertResponse certResp, boolean isDouble)
            throws PKIException {
        String p7b = null;
        X509Cert[] certs = null;
        if (isDouble) {
            // The double p7b is only requested after saveRSACert has seen that it is non-empty, so
            // p7b is not null here.
            p7b = certResp.getDoubleP7b();
        } else {
            p7b = certResp.getP7b();
        }
        P7B p7BParser = new P7B();
        certs = p7BParser.parseP7b(p7b.getBytes());

        return certs;
    }

    public boolean genSM2Cert(String credential, String pwd,
            String gatewayIp, int gatewayPort) throws PNXCertException,
            NetException {
        // Same as the five-argument form, with null passed as the attribute map.
        return genSM2Cert(credential, pwd, gatewayIp, gatewayPort, null);
    }

    public boolean genSM2Cert(String credential, String pwd,
            String gatewayIp, int gatewayPort,
            Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException,
            NetException {
        reset();
        boolean success = false;
        String p10alias = null;
        P10RequestData p10Data = null;
        CertResponse certRep = null;
        int keySize = 1024;
        try {
            certHandler.setPrivateKeyPassWord(pwd);

            p10Data = genSM2P10(credential, keySize);
            String p10 = null;
            p10= p10Data.getP10Request();        

            p10alias = genP10Alias(p10);
            MLog.i("p10alias", "sm2 p10alias:" + p10alias);
            // 申请证书
            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
            certRep = requestCertsFromCA(credential, p10, p10, gatewayIp,
                    gatewayPort, mcsCertMap);
            // 校验证书响应
            boolean isVerifyFailed = verfiyCertResponseFail(certRep, "SM2", true);
            if (isVerifyFailed) {
                return false;
            }
            // 保存证书
            saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
            success = true;
        } catch (PNXCertException e) {
            MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genSM2Cert", "request SM2 cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genSM2Cert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genSM2Cert", "request SM2 cert Exception", e);
            // A PKIException keeps its own code and description. An empty code becomes C1111111
            // and an empty description becomes e.toString(). Any other exception becomes C0100103.
            if (!(e instanceof PKIException)) {
                throw new PNXCertException("C0100103", e);
            }
            String errCode = ((PKIException) e).getErrCode();
            errCode = TextUtils.isEmpty(errCode) ? "C1111111"
                    : errCode;
            String errMsg = ((PKIException) e).getErrDesc();
            errMsg = (TextUtils.isEmpty(errMsg) ? e.toString()
                    : errMsg);
            throw new PNXCertException(errCode, errMsg, e);
        } finally {
            // The old certificate is deleted only when the new one was saved, or when no alias was
            // made, and only if the response named an old serial.
            if (!success && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    // 删除证书库中保存的证书
                    if (p10Data != null) {
                        deleteExistCert(p10Data.getCKID());
                    }
                } else {
                    // 删除证书库中保存的证书
                    deleteExistCert(p10alias);
                }
            } else {
                if(certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())){
                    delOldCert(certRep.getOldCertSn());
                }
            }
        }
        return true;
    }
    
    public boolean genSM2CertWithAttribute(String credential, String pwd,
            String gatewayIp, int gatewayPort,
            Map<String, String> androidAttrMap) throws PNXCertException,
            NetException {
        reset();
        boolean success = false;
        String p10alias = null;
        P10RequestData p10Data = null;
        CertResponse certRep = null;
        int keySize = 1024;
        try {
            certHandler.setPrivateKeyPassWord(pwd);

            p10Data = genSM2P10(credential, keySize);
            String p10 = null;
            p10= p10Data.getP10Request();        

            p10alias = genP10Alias(p10);
            MLog.i("p10alias", "sm2 p10alias:" + p10alias);
            // 申请证书
            certRep = requestCertsFromCA(credential, p10, p10, gatewayIp,
                    gatewayPort, androidAttrMap);
            // 校验证书响应
            boolean isVerifyFailed = verfiyCertResponseFail(certRep, "SM2", true);
            if (isVerifyFailed) {
                return false;
            }
            // 保存证书
            saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
            success = true;
        } catch (PNXCertException e) {
            MLog.e("genSM2Cert", "request SM2 cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genSM2Cert", "request SM2 cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genSM2Cert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genSM2Cert", "request SM2 cert Exception", e);
            if (!(e instanceof PKIException)) {
                throw new PNXCertException("C0100103", e);
            }
            String errCode = ((PKIException) e).getErrCode();
            errCode = TextUtils.isEmpty(errCode) ? "C1111111"
                    : errCode;
            String errMsg = ((PKIException) e).getErrDesc();
            errMsg = (TextUtils.isEmpty(errMsg) ? e.toString()
                    : errMsg);
            throw new PNXCertException(errCode, errMsg, e);
        } finally {
            if (!success && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    // 删除证书库中保存的证书
                    if (p10Data != null) {
                        deleteExistCert(p10Data.getCKID());
                    }
                } else {
                    // 删除证书库中保存的证书
                    deleteExistCert(p10alias);
                }
            } else {
                if(certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())){
                    delOldCert(certRep.getOldCertSn());
                }
            }
        }
        return true;
    }
}
