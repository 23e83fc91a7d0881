/*
 * Manages client certificates through a pluggable ICertHandler, which setCertHandler must install
 * before any other call. It generates keys and PKCS#10 requests, sends them to a certificate
 * gateway, checks the returned P7B bundles and stores them. It also lists, deletes, re-protects,
 * exports, imports, renews and revokes stored certificates. Each gateway call uses the
 * MessageAssembly/GwReponseParse form when CertUrlUtil.JSONMODEL_PATH is empty, and otherwise a
 * JSON form sent under that path. An issued certificate is matched to its key by an alias, the
 * Base64 SHA1 digest of the public key. Generating methods record what they created and delete it
 * in finally blocks when a later step fails.
 */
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
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import java.math.BigInteger;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import java.util.EnumMap;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import com.alibaba.fastjson.JSON;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import cn.com.talvevo.mctk.cert.constant.CertAttrEnum;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import java.util.Set;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertResponse;

/**
 * Uses bind, context, reset() and setErrorCode() from BaseManager. setErrorCode() stores a code
 * next to the thrown exception, and many public operations begin with reset().
 */
public class CertManager extends BaseManager {

    /**
     * The lock is static, so every CertManager instance shares it. getCertPfxFilePath holds it
     * while it checks and regenerates a .pfx file, so two callers never rewrite the same path at
     * the same time.
     */
    private static Object object_lock = new Object();

    /**
     * The log tag comes from the runtime class, so a subclass logs under its own simple name.
     */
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
        // The handler receives this manager's bind and context once, at this point. queryKeyEntry
        // pushes them again before it reads from the handler; every other handler call uses the
        // values set here.
        this.certHandler = certHandler;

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

        // A null attribute map selects the enum-keyed overload. getAndroidAttrMap(null) then
        // returns null, and the gateway request carries no device attributes.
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

        // These locals live outside the try so the finally block can tell how far the call got.
        // p10alias stays null until a key and request exist, flag becomes true only after the
        // certificate is stored, and certRep may name an old certificate to retire.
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
            // One string is used for both request fields sent below. The same text is also
            // digested into the alias.
            String p10_str = p10req.getP10Request();

            // 生成P10别名
            p10alias = genP10Alias(p10_str);
            // The alias just computed is the Base64 SHA1 digest of the request's public key.
            // saveRSACert later picks the issued certificate whose key produces the same string.
            // Once the alias is set, the finally block treats the new key as created and removes
            // it if a later step fails.
            MLog.e("p10alias", p10alias);
            // 向CA请求证书
            certRep = requestCertsFromCA(credential, p10_str, p10_str, gatewayIp, gatewayPort, androidAttrMap);

            // verfiyCertResponseFail returns true for a bad response. The early return leaves flag
            // false, so the finally block still runs and deletes the key generated above.
            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            // flag is set only after saveRSACert returns. A failed save therefore counts as a
            // failed request and triggers deletion of the new key.
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("genRSACert", "request RSA cert PNXCertException", e);
            // A certificate error is logged and re-thrown unchanged, so the caller sees the code
            // chosen deeper in the flow, such as C0100105 or C0100113.
            throw e;
        } catch (NetException e) {
            MLog.e("genRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("genRSACert", "PNXClientException", e);
            // A client-layer error becomes a certificate error with the same code and description,
            // so callers only need to handle PNXCertException and NetException.
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genRSACert", "request RSA cert Exception", e);
            // Any other exception becomes the fixed code C0100103, with the original kept as the
            // cause.
            throw new PNXCertException("C0100103", e);
        } finally {

            // Two cases lead here: success, or a failure before any alias existed. In both, the
            // only cleanup is retiring the certificate whose serial the response gives in
            // oldCertSn. When certRep is null or the serial is empty, nothing is deleted.
            if (flag || p10alias == null) {
                if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                    delOldCert(certRep.getOldCertSn());
                }
            } else {
                // After a failure past alias creation, the new key is removed. A hard handler
                // addresses it by the CKID its request reported; any other handler stores it under
                // the digest alias.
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

        // Same flow as genRSACertWithAttribute. The difference is the attribute map, which here is
        // enum-keyed and is converted before sending.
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

            // getAndroidAttrMap turns enum keys into attribute names, requires a deviceType entry
            // (C0100125 if it is missing) and adds deviceID. A null map, as from the five-argument
            // overload, yields null and no attributes.
            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);

            // 向CA请求证书
            certRep = requestCertsFromCA(credential, p10_str, p10_str, gatewayIp, gatewayPort, mcsCertMap);

            // Returning false still runs the finally block. It deletes the key generated above,
            // because flag is false and p10alias is set.
            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            // The key is now paired with its issued certificate, so the finally block keeps it and
            // only looks for an old certificate to retire.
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

            // A non-empty oldCertSn is looked up among listed certificates by serial, and the
            // matching entry is deleted through delOldCert. A failure before the alias existed
            // also takes this branch, but certRep is then null.
            if (flag || p10alias == null) {
                if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                    delOldCert(certRep.getOldCertSn());
                }
            } else {
                // Hard handlers address keys by the CKID from the request data; other handlers use
                // the digest alias.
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
        // This variant takes a full subject and calls the nine-argument gateway request, which
        // uses the caller's transaction endpoint and http type.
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
            // The three-argument genRSAP10 uses subject as the complete distinguished name and
            // passes pwd to the handler. The two-argument form instead wraps a credential into
            // CN=...,C=CN.
            String p10_str = p10req.getP10Request();
            
            // 生成P10别名
            p10alias = genP10Alias(p10_str);
            // This alias is what saveRSACert matches against, and what the finally block deletes
            // when the call fails.
            MLog.i("p10alias", p10alias);

            // This inline copy neither demands deviceType nor adds deviceID, unlike
            // getAndroidAttrMap. androidAttrMap must not be null, because its entrySet is iterated
            // directly.
            Map<String, String> mcsCertMap = new HashMap<String, String>();
            for(Iterator<Entry<CertAndroidAttrEnum, String>> it = androidAttrMap.entrySet().iterator(); it.hasNext();) {
                Entry<CertAndroidAttrEnum, String> entry = it.next();
                mcsCertMap.put(entry.getKey().getAttr(), entry.getValue());
            }
            
            // 向CA请求证书
            certRep = requestCertsFromCA(transactionID, authCode, p10_str, p10_str, httpType, gatewayIp, gatewayPort, serverInterface, mcsCertMap);

            // The response came through the nine-argument requestCertsFromCA. That method sends to
            // the caller's serverInterface with the caller's httpType and reads the reply with
            // parserWMCertResponse.
            if (verfiyCertResponseFail(certRep, "RSA", true)) {
                return false;
            }
            // 保存RSA证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);
            // Success is recorded only after the save, so a failure in saveRSACert still removes
            // the new key.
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
            
            // Only failure cleanup happens here. Unlike the credential-based variants, no
            // oldCertSn certificate is retired after success.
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

    /**
     * 升级RSA证书
     *
     * @param transactionID    事务唯一标识
     * @param certAlias        证书别名
     * @param authCode         证书授权码
     * @param pwd              证书密码
     * @param httpType         请求类型
     * @param gatewayIp        网关ip
     * @param upgradeType      升级方式，delay 时不生成新的证书请求
     * @param gatewayPort      网关port
     * @param serverInterface  服务端接口
     * @param androidAttrMap   客户端属性
     * @return                 成功true | 失败false
     * @throws NetException
     * @throws PNXCertException
     */
    public boolean upgradeWMRSACert(String transactionID, String certAlias, String authCode, String pwd, int httpType, String gatewayIp, String upgradeType, int gatewayPort, String serverInterface, Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException, NetException{
        // Renews an RSA certificate: it reads the current key size, optionally generates a new key
        // under the old subject, requests the certificate and saves it, with cleanup for "update".
        reset();
        KeyEntry keyentry;
        P10RequestData p10req = null;
        String p10alias = null;
        JKeyPair keyPair = null;
        // isNewCert stays true on both branches below. Whenever the response includes an
        // encryption certificate, it must therefore carry the full dual-certificate key material.
        boolean isNewCert = true;
        int keySize;
        boolean keepOldCertSuccess = false;
        // This fixed code is used when PKI or unexpected errors are wrapped in the catch blocks
        // below.
        String errorCode = "C0100103";
        try {
            // The existing key entry is read with the caller's password. Its certificate supplies
            // the key size and, for a non-delay upgrade, the subject of the new request.
            keyentry = certHandler.getKeyEntry(certAlias, pwd);
            MLog.e("CertManager", "serialNumber:"+keyentry.getCert().getStringSerialNumber());
            MLog.e("CertManager", "certAlias:"+certAlias);
            MLog.e("CertManager", "ckid:"+keyentry.getAilas());

            if (keyentry == null) {
                MLog.e("CertManager", "upgradeRSACert error: keyentry is empty");
                throw new Exception("获取证书密钥信息错误");
            }

            // 公钥数据为 ASN.1 序列，第一个整数（模数）的位长即密钥长度
            byte[] KeySizeByte = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // Example: a 2048-bit modulus as the first INTEGER gives bitLength 2048, and any new
            // key is generated at that size. If the first element is not an INTEGER, the upgrade
            // stops before any key is created.
            ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(KeySizeByte));
            Object obj = seq.getObjectAt(0);
            if (obj instanceof DERInteger) {
                BigInteger bigKey = ((DERInteger)obj).getValue();
                keySize = bigKey.bitLength();
            } else {
                MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
                throw new Exception("获取证书密钥长度错误");
            }

            String p10Str = "";
            MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
            //生成本地证书请求
            certHandler.setPrivateKeyPassWord(pwd);
            // With "delay" no request is generated, so p10Str stays empty and p10alias stays null.
            // A null p10alias also keeps the finally block from deleting anything.
            if ("delay".equals(upgradeType)) {
                isNewCert = true;
            } else {
                // For any other upgradeType a new key of the same size is generated under the old
                // certificate's subject. Its alias is then recorded with type RSA through
                // CertFileUtil.recordCertAlias.
                p10req = genRSAP10(keyentry.getCert().getSubject(), keySize, pwd);
                p10Str = p10req.getP10Request();
                p10alias = genP10Alias(p10Str);
                //暂存P10 Alias
                CertFileUtil.recordCertAlias(p10alias, "RSA");
                MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
            }

            // The same request string is sent as both the request and the envelope request.
            String envP10 = p10Str;
            Map<String, String> mcsCertMap = new HashMap<String, String>();
            // androidAttrMap must not be null here. Keys are copied by getAttr without the
            // deviceType check or deviceID insertion of getAndroidAttrMap.
            for (Iterator<Map.Entry<CertAndroidAttrEnum, String>> iterator = androidAttrMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<CertAndroidAttrEnum, String> next = iterator.next();
                String key = next.getKey().getAttr();
                String value = next.getValue();
                mcsCertMap.put(key, value);
            }
            CertResponse certResp = requestCertsFromCA(transactionID, authCode, p10Str, envP10, httpType, gatewayIp, gatewayPort, serverInterface, mcsCertMap);
            // A bad response returns false. With "update", the finally block then deletes the new
            // key.
            if (verfiyCertResponseFail(certResp, "RSA", isNewCert))
                return false;
            saveRSACert(certResp, p10alias, p10req.getCKID(), isNewCert, keyPair);
            // keepOldCertSuccess marks a completed save. The finally block deletes the new key
            // only while it is still false.
            keepOldCertSuccess = true;
            return true;
        } catch (PNXCertException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert error", e);
            // The certificate error's code is stored with setErrorCode before re-throwing, so it
            // can be read back after the call as well.
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (PKIException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert PKIException", e);
            // PKI errors are wrapped with errorCode, which is C0100103 throughout this method.
            throw new PNXCertException(errorCode, e);
        } catch (NetException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("upgradeWMRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("upgradeWMRSACert", "request RSA cert Exception", e);
            throw new PNXCertException(errorCode, e);
        } finally {
            // Cleanup runs only for "update" with a generated alias and no completed save.
            // "delay", and any other upgradeType, leave the store untouched on failure.
            if ("update".equals(upgradeType) && p10alias != null && !keepOldCertSuccess) {
                //延期方式不会生成p10alias，p10alias在前面会赋值null，避免删除原来的证书
                if (certHandler instanceof HardHandler) {
                    if (p10req != null) {
                        //硬件证书是根据CKID删除的
                        this.deleteExistCert(p10req.getCKID());
                    }
                } else {
                    //软件证书是根据alias删除的
                    this.deleteExistCert(p10alias);
                }
            }
        }
    }

    public String genRSACertWithAlias(String credential, String pwd,
                                      String gatewayIp, int gatewayPort, int keySize,
                                      EnumMap<CertAndroidAttrEnum, String> androidAttrMap)
            throws PNXCertException, NetException {
        reset();
        // Returns the digest alias of the stored key instead of a boolean, so the caller can
        // address the new certificate afterwards.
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

            p10alias = genP10Alias(p10_str);
            MLog.i("p10alias", p10alias);
            // 请求证书
            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
            CertResponse certRep = requestCertsFromCA(credential, p10_str,
                    p10_str, gatewayIp, gatewayPort, mcsCertMap);
            // 校验证书响应
            boolean isVerifyFailed = verfiyCertResponseFail(certRep, "RSA",true);
            // A failed check throws C0100105 instead of returning, because the return value here
            // is the alias.
            if (isVerifyFailed) {
                throw new PNXCertException("C0100105");
            }

            // 保存证书
            saveRSACert(certRep, p10alias, p10req.getCKID(), true,keypair);
            // Set only after the save, so any earlier exception leads to deletion of the generated
            // key.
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
            // The generated key is removed when the call did not finish. No old certificate is
            // retired on success.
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
        // The method returns true for failure. An empty P7B always fails, with error code
        // C0100105. A signing-only response, with no doubleP7b, always passes.
        String p7b = reponse.getP7b();
        String doubleP7b = reponse.getDoubleP7b();
        if (CommonUtil.isEmpty(p7b)) {
            setErrorCode("C0100105");
            return true;
        }
        // An empty doubleP7b means the gateway issued only a signing certificate, so no key
        // material for an encryption certificate is required.
        if (CommonUtil.isEmpty(doubleP7b)) {
            // 只有签名证书
            return false;
        } else {
            // 双证
            if ("RSA".equals(algType)) {
                // With a dual response and isNewCert true, RSA needs the encrypted session key,
                // its algorithm and the encrypted private key. Example: RSA with sessionKeyAlg
                // empty sets C0100105 and returns true. With isNewCert false, as in delay flows,
                // these checks are skipped.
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
                    // Any algType other than "RSA" is treated as SM2 and needs only the encrypted
                    // private key.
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

        // createSubject rejects an empty credential with C0100102 and otherwise builds the
        // subject. For example, credential "alice" gives "CN=alice,C=CN".
        String subject = createSubject(credential);
        P10RequestData requestData = null;
        try {
            // The handler creates the key pair and the request. A certificate error passes through
            // unchanged; any other failure becomes C0100108.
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
    
    private P10RequestData genRSAP10(String credential, int keySize, String pwd)
            throws PNXCertException {
        P10RequestData requestData = null;
        try {
            // The credential is the complete subject here, and the password goes to the handler
            // with the request.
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
            // The soft library session is used whatever the handler type, so aliases of
            // hard-generated keys are computed the same way as aliases of soft ones.
            Session session = JCrypto.getInstance().openSession(
                    "JSOFT_LIB", null);
            PKCS10 pKCS10Parser = new PKCS10(session);
            // The request text is parsed back to extract its public key, so the alias depends only
            // on the key, not on the subject.
            pKCS10Parser.load(p10.getBytes());
            JKey key = pKCS10Parser.getPubKey();
            Mechanism mech = new Mechanism("SHA1");
            // Example: SHA1 gives 20 bytes, whose Base64 form is 28 characters ending in one '='.
            // The string may contain '/' and '+'; getSM2P10WitchCredential later replaces '/' with
            // '-'.
            byte[] dig = session.digest(mech, key.getKey());
            alias = new String(Base64.encode(dig));
        } catch (PKIException e) {
            MLog.e("genP10Alias", "generate P10 pubkey digest PKIException", e);
            // Only PKI errors are caught here, and they become C0100109.
            throw new PNXCertException("C0100109", e);
        }

        return alias;
    }

    private void saveRSACert(CertResponse certResp, String p10alias,
            String ckid, boolean isSave, JKeyPair keypair) throws Exception {
        // The signing P7B may hold several certificates, such as a chain, so each one is tested
        // against the alias of the new key.
        X509Cert[] certs = this.getP7bCert(certResp, false);
        if (certs != null && certs.length > 0) {
            for (int i = 0; i < certs.length; i++) {
                // 根据p10alias生成的的公钥摘要，判断签名证书
                if (p10alias.equals(getSoftAlias(certs[i].getPublicKey()))) {
                    // Reached for the certificate whose public-key digest equals p10alias.
                    // Example: for bundle [issuer, user], index 0 does not match and index 1
                    // matches. Without doubleP7b, only that signing certificate is stored, under
                    // ckid.
                    if (certResp.getDoubleP7b() == null
                            || certResp.getDoubleP7b().isEmpty()) {
                        // 单证
                        certHandler.saveCert(ckid, certs[i]);
                        return;
                    } else {
                        // The encryption certificate is paired with the signing one by identical
                        // subject. The handler then receives both, with the encrypted session key,
                        // its algorithm, the encrypted private key, isSave and keypair.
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
                // Every iteration that does not return reaches this check. On the last index it
                // throws C0100113, including when the matching certificate found no encryption
                // partner by subject. An empty or null bundle returns without saving or throwing.
                if (i == certs.length - 1)
                    throw new PNXCertException("C0100113",new Exception());
            }
        }
    }

    private X509Cert[] getP7bCert(CertResponse certResp, boolean isDouble)
            throws PKIException {
        String p7b = null;
        X509Cert[] certs = null;
        // isDouble selects doubleP7b or p7b. The chosen string must be non-null, because it is
        // turned into bytes before parsing.
        if (isDouble) {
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
        // Null attributes make getAndroidAttrMap return null, so no device attributes are sent.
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
        // keySize is fixed at this value for SM2 requests built from a credential, and is passed
        // to genSM2P10 as is.
        int keySize = 1024;
        try {
            certHandler.setPrivateKeyPassWord(pwd);

            p10Data = genSM2P10(credential, keySize);
            String p10 = null;
            p10= p10Data.getP10Request();        

            // The alias is computed as for RSA, so saveSM2Cert can match the issued certificate by
            // its public-key digest.
            p10alias = genP10Alias(p10);
            MLog.i("p10alias", "sm2 p10alias:" + p10alias);
            // 申请证书
            Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
            // The converted attribute map already contains deviceID from the context. The same
            // request text fills both request fields.
            certRep = requestCertsFromCA(credential, p10, p10, gatewayIp,
                    gatewayPort, mcsCertMap);
            // 校验证书响应
            boolean isVerifyFailed = verfiyCertResponseFail(certRep, "SM2", true);
            // A false return still runs the finally block, which deletes the new key because
            // success is false.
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
            // Non-PKI failures become C0100103. PKI errors keep their own code and description; an
            // empty code becomes C1111111, and an empty description falls back to the exception's
            // toString.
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
            // Failure after the alias existed removes the new key. Success, or a failure before
            // any alias, retires the certificate named by oldCertSn when the response provides
            // one.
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
        // Same as genSM2Cert, except that androidAttrMap is already string-keyed and is sent
        // unchanged.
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
            // The request above sent androidAttrMap as given, with no deviceType check and no
            // deviceID insertion. A bad response returns false after the finally block has removed
            // the new key.
            if (isVerifyFailed) {
                return false;
            }
            // 保存证书
            saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
            // Success is marked only after saveSM2Cert, so a save failure still triggers deletion
            // of the new key.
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
            // Same cleanup rule as genSM2Cert: on failure the new key is deleted, otherwise the
            // oldCertSn certificate is retired if one is named.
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

    /*
     * 证书管理类
     */
	/**
	 * SM2证书申请和导入(带拓展属性)
	 * 
	 * @param credential
	 *            用户申请证书凭据
	 * @param pwd
	 *            私钥保护口令
	 * @param gatewayIp
	 *            外网网关IP地址
	 * @param gatewayPort
	 *            外网网关IP端口
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 证书导入成功返回true，CA返回的证书校验失败返回false
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public boolean genSM2CertWithEncAttribute(String credential, String pwd, String gatewayIp, int gatewayPort,
			Map<String, String> androidAttrMap) throws PNXCertException, NetException {
		// Same as genSM2CertWithAttribute, but the request body is built by
		// requestCertsFromCAByEnc.
		this.reset();

		int keySize = 1024;
		// P10的别名，用于证书导入失败时删除证书
		String p10alias = null;
		// CA返回的证书信息，导入成功时判断旧证书是否需要删除
		CertResponse certRep = null;
		// P10申请信息，硬证书导入失败时按其ckid删除
		P10RequestData p10Data = null;
		// 证书是否导入成功,true成功，false失败
		boolean isCertSave = false;
		try {
			this.certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			// The key pair and request already exist at this point, so every later failure leads
			// to their deletion in the finally block.
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = this.genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);

			// 向CA请求证书
			certRep = this.requestCertsFromCAByEnc(credential, p10, p10, gatewayIp, gatewayPort, androidAttrMap);
			// requestCertsFromCAByEnc differs from requestCertsFromCA only in how the body is
			// built. Response parsing and error mapping are the same.
			if (this.verfiyCertResponseFail(certRep, "SM2", true)) {
				return false;
			}
			this.saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
			isCertSave = true;
			// isCertSave is set before the return, so the finally block sees a completed save and
			// takes the old-certificate branch.
			return true;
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
			// 非PKIException的异常统一转为C0100103
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}

			// A PKI error keeps its own code, falling back to C1111111 when that code is empty.
			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			// 删除导入失败的证书
			if (!isCertSave && p10alias != null) {
				// After a failed save or request, a hard handler key is removed by the CKID of the
				// request data, and any other key by alias.
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
					}
				} else {
					this.deleteExistCert(p10alias);
				}
			}
			// 删除旧证书
			else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
				this.delOldCert(certRep.getOldCertSn());
			}
		}
	}

	/**
	 * SM2申请和入库证书（带拓展属性和别名）
	 * 
	 * @param credential
	 *            用户申请证书凭据
	 * @param pwd
	 *            私钥保护口令
	 * @param gatewayIp
	 *            外网网关IP地址
	 * @param gatewayPort
	 *            外网网关IP端口
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 证书入库别名
	 * @throws PNXCertException
	 * @throws NetException
	 */
	public String genSM2CertWithAlias(String credential, String pwd, String gatewayIp, int gatewayPort,
			EnumMap<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException, NetException {

		this.reset();
		String p10alias = null;
		P10RequestData p10Data = null;
		boolean isOk = false;

		int keySize = 1024;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 向CA请求证书
			CertResponse certRep = this.requestCertsFromCA(credential, p10, p10, gatewayIp, gatewayPort, mcsCertMap);
			// A bad response throws C0100105, so a returned alias always names a saved
			// certificate.
			if (verfiyCertResponseFail(certRep, "SM2", true)) {
				throw new PNXCertException("C0100105");
			}
			this.saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
			isOk = true;
			return p10alias;
		} catch (PNXCertException e) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert PNXClientException", e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2CertWithAlias", "request SM2 cert NetException", e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2CertWithAlias", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("Exception", "request SM2 cert Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// Only failure cleanup runs here. The oldCertSn certificate is not retired on this
			// path.
			if (!isOk && p10alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
					}
				} else {
					this.deleteExistCert(p10alias);
				}
			}
		}
	}

	/**
	 * 异步申请SM2证书
	 * 
	 * @param credential
	 *            申请证书凭据信息
	 * @param pwd
	 *            证书密码
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 异步导入证书所需的信息
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenSM2Cert(String credential, String pwd, Map<CertAndroidAttrEnum, String> androidAttrMap)
			throws PNXCertException {

		// First half of an asynchronous pair: the key and request are created here, but nothing is
		// sent to the gateway.
		this.reset();
		String p10alias = null;
		P10RequestData p10Data = null;
		SelfCertAlias selfCertAlias = null;
		boolean isOk = false;

		int keySize = 1024;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			// 生成P10申请信息
			p10Data = this.genSM2P10(credential, keySize);
			String p10 = p10Data.getP10Request();
			// 生成p10别名
			p10alias = genP10Alias(p10);
			MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + p10alias + ",ckid:" + p10Data.getCKID() + "-+-+-+-+");
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 异步请求证书信息（SelfCertAlias对象）
			selfCertAlias = this.asyGetImportCertInfo(credential, p10, p10, mcsCertMap);
			// 补充异步导入所需的参数
			selfCertAlias.setCkid(p10Data.getCKID());
			// The SelfCertAlias now carries the built request plus the CKID, alias, type and
			// password that asyImportSM2Cert needs. The gateway reply must be stored on it before
			// import.
			selfCertAlias.setAlias(p10alias);
			selfCertAlias.setType("SM2");
			selfCertAlias.setPwd(pwd);
			// Once the object is complete the generated key is kept. Deleting it after a later
			// failure is left to asyImportSM2Cert.
			isOk = true;
		} catch (PNXCertException e) {
			MLog.e("asyGenSM2Cert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyGenSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenSM2Cert", "Exception", e);
			// 非PKIException的异常统一转为C0100103
			if (!(e instanceof PKIException)) {
				throw new PNXCertException("C0100103", e);
			}

			// A PKI error keeps its own code, or C1111111 when that code is empty, as in the
			// synchronous SM2 methods.
			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			// The key is removed here only when preparing the request failed.
			if (!isOk && p10alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10Data != null) {
						this.deleteExistCert(p10Data.getCKID());
						MLog.e("asyGenSM2Cert", "del ckid:" + p10Data.getCKID() + ",success");
					}
				} else {
					this.deleteExistCert(p10alias);
					MLog.e("asyGenSM2Cert", "del p10alias:" + p10alias + ",success");
				}
			}
		}
		return selfCertAlias;
	}

	/**
	 * 异步导入SM2证书
	 * 
	 * @param selfAlias
	 *            异步申请返回的证书信息
	 * @throws PNXCertException
	 */
	public void asyImportSM2Cert(SelfCertAlias selfAlias) throws PNXCertException {
		// A null object or an empty password fails with C0100101 before anything is read, saved or
		// deleted.
		if (selfAlias == null) {
			throw new PNXCertException("C0100101", "selfAlias is null");
		}
		if (TextUtils.isEmpty(selfAlias.getPwd())) {
			throw new PNXCertException("C0100101");
		}
		MLog.i("asyImportSM2Cert", "selfAlias:" + selfAlias);
		this.reset();

		// CA返回的证书信息，导入成功时判断旧证书是否需要删除
		CertResponse certRep = null;
		boolean isCertSave = false;
		try {
			// The handler receives the password stored in the object; asyGenSM2Cert set the same
			// password on the handler before generating the key.
			certHandler.setPrivateKeyPassWord(selfAlias.getPwd());
			// 解析导入证书的xml数据信息
			certRep = this.asyParseImportCertXml(selfAlias);
			// The reply stored on the object was parsed by asyParseImportCertXml. An empty reply
			// gives C0100126, and a non-zero error code gives C0100103. The response is then
			// checked as for a new key.
			if (this.verfiyCertResponseFail(certRep, "SM2", true)) {
				throw new PNXCertException("C0100105");
			}
			// The saved certificate is matched against the alias recorded at generation time, and
			// stored with the recorded CKID.
			this.saveSM2Cert(certRep, selfAlias.getAlias(), selfAlias.getPwd(), selfAlias.getCkid(), true);
			isCertSave = true;
		} catch (PNXCertException e) {
			MLog.e("asyImportSM2Cert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyImportSM2Cert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyImportSM2Cert", "Exception", e);
			// 非PKIException的异常统一转为C0100111
			if (!(e instanceof PKIException)) {
				// Non-PKI failures during import map to C0100111, not to the C0100103 used by the
				// generating methods.
				throw new PNXCertException("C0100111", e);
			}

			String errCode = ((PKIException) e).getErrCode();
			errCode = TextUtils.isEmpty(errCode) ? "C1111111" : errCode;
			String errMsg = ((PKIException) e).getErrDesc();
			errMsg = TextUtils.isEmpty(errMsg) ? e.toString() : errMsg;
			throw new PNXCertException(errCode, errMsg, e);
		} finally {
			// On failure the key from asyGenSM2Cert is deleted, by CKID when one was recorded and
			// otherwise by alias. When neither is set, nothing is deleted.
			if (!isCertSave) {
				if (TextUtils.isEmpty(selfAlias.getCkid())) {
					if (!TextUtils.isEmpty(selfAlias.getAlias())) {
						this.deleteExistCert(selfAlias.getAlias());
						MLog.e("asyImportSM2Cert", "del alias:" + selfAlias.getAlias());
					}
				} else {
					this.deleteExistCert(selfAlias.getCkid());
					MLog.e("asyImportSM2Cert", "del ckid:" + selfAlias.getCkid());
				}
			} else {
				// 删除旧证书
				if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
					// After a successful import, the certificate whose serial the reply names as
					// old is removed.
					this.delOldCert(certRep.getOldCertSn());
					MLog.e("asyImportSM2Cert", "del sn:" + certRep.getOldCertSn());
				}
			}
		}
	}

	/**
	 * 异步申请RSA证书
	 * 
	 * @param credential
	 *            申请证书凭据信息
	 * @param pwd
	 *            证书密码
	 * @param keySize
	 *            密钥长度
	 * @param androidAttrMap
	 *            证书入库属性
	 * @return 异步导入证书所需的信息
	 * @throws PNXCertException
	 */
	public SelfCertAlias asyGenRsaCert(String credential, String pwd, int keySize,
			Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException {

		// RSA counterpart of asyGenSM2Cert. Unlike it, reset() is not called first, and any
		// non-certificate error, PKI ones included, becomes C0100103.
		SelfCertAlias selfAlias = null;
		String p10_str = null;
		String p10_alias = null;
		boolean isOk = false;
		P10RequestData p10req = null;

		try {
			MLog.i("CertSize", "keySize:" + keySize);
			certHandler.setPrivateKeyPassWord(pwd);
			// A new RSA key of keySize bits is generated under CN=<credential>,C=CN.
			p10req = this.genRSAP10(credential, keySize);
			p10_str = p10req.getP10Request();
			p10_alias = this.genP10Alias(p10_str);
			MLog.e("-+-+-+-+ p10alias", "sm2 p10alias:" + p10_alias + ",ckid:" + p10req.getCKID() + "-+-+-+-+");
			// 转换证书扩展属性
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			// 异步请求证书信息（SelfCertAlias对象）
			selfAlias = this.asyGetImportCertInfo(credential, p10_str, p10_str, mcsCertMap);

			// 补充异步导入所需的参数
			selfAlias.setAlias(p10_alias);
			// The CKID from the request data and the digest alias are both stored, so the import
			// step can delete the key either way.
			selfAlias.setCkid(p10req.getCKID());
			selfAlias.setType("RSA");
			selfAlias.setPwd(pwd);
			// From here the key stays in place until asyImportRSACert either saves it or deletes
			// it.
			isOk = true;
		} catch (PNXCertException e) {
			MLog.e("asyGenRsaCert", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("asyGenRsaCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("asyGenRsaCert", "Exception", e);
			throw new PNXCertException("C0100103", e);
		} finally {
			// The key is removed only when building the request failed.
			if (!isOk && p10_alias != null) {
				if (this.certHandler instanceof HardHandler) {
					if (p10req != null) {
						this.deleteExistCert(p10req.getCKID());
						MLog.e("asyGenRsaCert", "del ckid:" + p10req.getCKID());
					}
				} else {
					this.deleteExistCert(p10_alias);
					MLog.e("asyGenRsaCert", "del p10alias:" + p10_alias);
				}
			}
		}
		return selfAlias;
	}

	/**
     * 导入异步获取的RSA证书，失败时删除已写入的证书，成功时删除旧证书
     * 
     * @param selfCertAlias
     * @throws PNXCertException
     */
    public void asyImportRSACert(SelfCertAlias selfCertAlias) throws PNXCertException {
        if (selfCertAlias == null) {
            throw new PNXCertException("C0100101",
                    "selfAlias is null");
        }

        if (TextUtils.isEmpty(selfCertAlias.getPwd())) {
            throw new PNXCertException("C0100101");
        }
        MLog.i("asyImportRSACert", "selfCertAlias:" + selfCertAlias);
        boolean g_boolean = false;
        CertResponse certRep = null;
        try {
            // The stored password is set on the handler before the save.
            certHandler.setPrivateKeyPassWord(selfCertAlias.getPwd());
            certRep = asyParseImportCertXml(selfCertAlias);
            // The same response rules apply as for a new key: an encryption certificate must come
            // with the encrypted session key, its algorithm and the encrypted private key.
            if(verfiyCertResponseFail(certRep, "RSA", true)){
                throw new PNXCertException("C0100105");
            }
            // saveRSACert receives a null key pair and isSave true, the same arguments the
            // synchronous RSA generation uses.
            saveRSACert(certRep, selfCertAlias.getAlias(), selfCertAlias.getCkid(), true, null);
            g_boolean = true;
        } catch (PNXCertException e) {
            MLog.e("asyImportRSACert", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("asyImportRSACert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("asyImportRSACert", "Exception", e);
            // Every other exception, PKI errors included, becomes C0100111.
            throw new PNXCertException("C0100111", e);
        } finally {
            // g_boolean marks a completed save. On failure the key is deleted by CKID or alias; on
            // success the oldCertSn certificate is retired.
            if (!g_boolean) {
                if (TextUtils.isEmpty(selfCertAlias.getCkid())) {
                    if (!TextUtils.isEmpty(selfCertAlias.getAlias())) {
                        deleteExistCert(selfCertAlias.getAlias());
                        MLog.e("asyImportRSACert", "del alais:" + selfCertAlias.getAlias());
                    }
                } else {
                    deleteExistCert(selfCertAlias.getCkid());
                    MLog.e("asyImportRSACert", "del ckid:" + selfCertAlias.getCkid());
                }
            } else {
                if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                    delOldCert(certRep.getOldCertSn());
                    MLog.e("asyImportRSACert", "del sn:" + certRep.getOldCertSn());
                }
            }
        }
    }


    /**
     * 产生SM2类型P10请求
     * 
     * @param credential
     *            证书申请资料用于subject字段
     * @param keySize
     *            密钥长度
     * @return
     * @throws PNXCertException
     *             <li>-证书相关异常</li>
     */
    private P10RequestData genSM2P10(String credential,int keySize) throws PNXCertException {
        // Same subject rule as the two-argument RSA form; only the algorithm name and the wrapping
        // code C0100107 differ.
        String subject = createSubject(credential);
        try {
            return certHandler.genP10Request(subject,"SM2", keySize);
        } catch (PNXCertException e) {            
            MLog.e("genSM2P10" , "generate SM2 P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genSM2P10" ,"generate SM2 P10 requestData Exception", e);
            throw new PNXCertException("C0100107",e);
        }
    }
    /**
     * 产生SM2类型P10请求
     * 
     * @param credential
     *            证书申请资料用于subject字段
     * @param keySize
     *            密钥长度
     * @param pwd
     * @return                     
     * @throws PNXCertException
     *             <li>-证书相关异常</li>
     */
    private P10RequestData genSM2P10(String credential,int keySize,String pwd) throws PNXCertException {
        try {
            // credential is the complete subject here, and pwd is passed to the handler.
            return certHandler.genP10RequestWithSubject(credential, "SM2", keySize,pwd);
        } catch (PNXCertException e) {            
            MLog.e("genSM2P10" , "genSM2P10 SM2 P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genSM2P10" ,"genSM2P10 SM2 P10 requestData Exception", e);
            throw new PNXCertException("C0100107",e);
        }
    }

 
    private void saveSM2Cert(CertResponse certResp, String p10alias, String pwd, String ckid,boolean opflag) throws Exception {
        // Certificates whose public-key digest differs from p10alias are skipped. The first match
        // decides the outcome, and the loop then ends.
        X509Cert[] certs = getP7bCert(certResp, false);
        for (X509Cert cert : certs) {
            String certalias = getSoftAlias(cert.getPublicKey());
            if (!p10alias.equals(certalias)) {
                continue;
            }
            // Signing-only response: the handler saves the certificate with ckid, password, alias
            // and opflag.
            if (certResp.getDoubleP7b() == null || certResp.getDoubleP7b().isEmpty()) {
                MLog.i("signleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                certHandler.saveSM2Cert(ckid,cert,pwd,p10alias,opflag);
                break;
            } else {
                X509Cert[] doubleCerts = getP7bCert(certResp, true);
                for (X509Cert doubleCert : doubleCerts) {
                    if (cert.getSubject().equals(doubleCert.getSubject())) {
                        MLog.i("DoubleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                    
                        // The encrypted private key is Base64-decoded only when opflag is true.
                        // Otherwise null is passed, as in delaySM2Cert, which reuses the existing
                        // key.
                        byte[] encryptedPrivateKey = null;
                        if(opflag){
                            encryptedPrivateKey = Base64.decode(certResp.getDoubleEncryptedPrivateKey());
                        }
                        certHandler.saveSM2DoubleCert(ckid,cert, doubleCert, encryptedPrivateKey,pwd,p10alias,opflag);   
                        break;
                    }                               
                }
                // The outer loop ends after the dual branch even if no encryption certificate
                // shared the subject. In that case the method returns without saving and without
                // an exception.
                break;
            }
        }
    }

    /**
     * 将私钥与证书保存为p12文件，并另存cer证书文件
     * 
     * @param privateKey
     * @param pwd
     * @param cert
     * @param certalias
     * @throws PKIException
     * @throws IOException
     */

    private void savePfxCert(JKey privateKey,String pwd,X509Cert cert,String certalias) throws PKIException, IOException {
        // Order 1 selects the signing-certificate file names.
        savePfxCert(privateKey, pwd, cert, certalias, 1);
    }
    
    private void savePfxCert(JKey privateKey,String pwd,X509Cert cert,String certalias, int certOrder) throws PKIException, IOException {

        // The file name comes from the alias passed through FileUtil.convertBase64Biagonal.
        // loadSM2Certs applies the same conversion when it rebuilds aliases from .cer files, so
        // the two stay consistent.
        String filename = FileUtil.convertBase64Biagonal(certalias);
        String postfix;
        String cerfix;
        // Order 1 writes .p12 and .cer files. Any other order writes .doublep12 together with
        // .cer.
        if (certOrder == 1) {
            postfix = ".p12";
            cerfix = ".cer";
        } else {
            postfix = ".doublep12";
            cerfix = ".cer";
        }
        String p12_filePath = FileUtil.buildFilePathByChdir(filename, postfix);
        // The key and certificate are written in the SM2 file format by generateSmFile, then the
        // bare encoded certificate is written next to it.
        generateSmFile(privateKey,cert,pwd,p12_filePath);

        String cer_filePath = FileUtil.buildFilePathByChdir(filename, cerfix);
        generateCertFile(cer_filePath, cert.getEncoded());
    }

    /**
     * 函数功能说明：向网关请求证书,并解析返回的报文返回CertResponse对象
     * 
     * 
     * @param credential
     * @param p10
     * @param envP10
     * @param gatewayIp
     * @param gatewayPort
     * @param androidAttrMap  Android相关信息
     * @return CertResponse
     * @throws NetException
     * 
     */
    private CertResponse requestCertsFromCA(String credential, String p10, String envP10,
            String gatewayIp, int gatewayPort,Map<String,String>  androidAttrMap) throws PNXCertException, NetException {
        CertResponse certResponse = null;
        ConnectParam param = null;
        // An empty JSONMODEL_PATH selects the MessageAssembly form. Any other value is used as the
        // path prefix of a JSON endpoint.
        if(TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)){
            String req = MessageAssembly.appendCABodyRequest(credential, p10, envP10,androidAttrMap).toString();
            MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
            // In the MessageAssembly form, the service name is both the request target and the
            // Service-Type header. The last constructor argument is 1, the position where the
            // nine-argument variant passes httpType.
            param = new ConnectParam(gatewayIp,gatewayPort,"CERTMAKEBYIDENTIFIER",1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(req);

            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            certResponse = GwReponseParse.parserCertResponse(retxml);
            // Only the code "0" is success. Example of a failure: code "E1" with message "bad"
            // throws C0100103 with the description "E1[bad]".
            if (!certResponse.getErrorcode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                        certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }
        }else{
            String req = MakeRequest.makeCertRequest(credential, p10, envP10,androidAttrMap);
            // The JSON form is sent to JSONMODEL_PATH + "/cert_make_by_identifier" with a JSON
            // content type.
            param = new ConnectParam(gatewayIp,gatewayPort,CertUrlUtil.JSONMODEL_PATH + "/cert_make_by_identifier",1);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
            headerParams.put("Content-Type", "application/json");
            param.setBodyParams(req);
            param.setHeaderParams(headerParams);
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            // getBodey extracts the body from the raw reply before it is mapped onto CertResponse.
            // In this form the errCode and message fields are used, not errorcode and errormsg.
            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            certResponse = JSON.parseObject(outJson, CertResponse.class);
            if (!certResponse.getErrCode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrCode(), "[",
                        certResponse.getMessage(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }

        }
        return certResponse;
    }

    /**
     * 函数功能说明：向网关请求证书,并解析返回的报文返回CertResponse对象，保证用户信息在传值过程中得到加密
     * 
     * 
     * @param credential
     * @param p10
     * @param envP10
     * @param gatewayIp
     * @param gatewayPort
     * @param androidAttrMap 用于存放Android相关信息 
     * @return CertResponse
     * @throws PNXCertException
     * @throws NetException
     * 
     */

    private CertResponse requestCertsFromCAByEnc(String credential, String p10,
            String envP10, String gatewayIp, int gatewayPort, Map<String, String>  androidAttrMap) throws PNXCertException, NetException {
        CertResponse certResponse = null;
        ConnectParam param = null;
        if(TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)){
            String req;
            try {
                // Building the protected body may fail with any Throwable, errors included. Each
                // is wrapped as C0100103 and keeps its message.
                req = MessageAssembly.appendCABodyEncRequest(credential, p10, envP10,androidAttrMap).toString();
            } catch (IOException e) {
                MLog.e("jit", "requestCertsFromCAByEnc", e);
                throw new PNXCertException("C0100103",e.getMessage(),e);
            } catch (Throwable e) {
                MLog.e("jit",  "requestCertsFromCAByEnc", e);
                throw new PNXCertException("C0100103",e.getMessage(),e);
            }

            MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");

            param = new ConnectParam(gatewayIp,gatewayPort,"CERTMAKEBYIDENTIFIER",1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(req);

            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            certResponse = GwReponseParse.parserCertResponse(retxml);
            // Response handling is the same as in requestCertsFromCA; only the way the request
            // body is built differs.
            if (!certResponse.getErrorcode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                        certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }
        }else{
            String req;
            try {
                // The JSON form uses makeCertEncRequest and wraps build failures the same way.
                req = MakeRequest.makeCertEncRequest(credential, p10, envP10,androidAttrMap);
            } catch (IOException e) {
                MLog.e("jit",  "requestCertsFromCAByEnc", e);
                throw new PNXCertException("C0100103",e.getMessage(),e);
            } catch (Throwable e) {
                MLog.e("jit",  "requestCertsFromCAByEnc", e);
                throw new PNXCertException("C0100103",e.getMessage(),e);
            }
            param = new ConnectParam(gatewayIp,gatewayPort,CertUrlUtil.JSONMODEL_PATH + "/cert_make_by_identifier",1);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
            headerParams.put("Content-Type", "application/json");
            param.setBodyParams(req);
            param.setHeaderParams(headerParams);
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            certResponse = JSON.parseObject(outJson, CertResponse.class);
            if (!certResponse.getErrCode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrCode(), "[",
                        certResponse.getMessage(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }

        }
        return certResponse;
    }



    /**
     * 函数功能说明：向网关请求证书,并解析返回的报文返回CertResponse对象
     * 
     * 
     * @param certType
     * @param uniqueSign
     * @param telNumber
     * @param p10
     * @param envP10
     * @param gatewayIp
     * @param gatewayPort
     * @param androidAttrMap
     * @return CertResponse
     * @throws PNXCertException 
     * 
     */
    private CertResponse requestCertsFromCA(String certType,String uniqueSign,
            String telNumber,String p10, String envP10, String gatewayIp, int gatewayPort,Map<String,String>  androidAttrMap)
            throws PNXCertException, NetException {
        // JSON only: JSONMODEL_PATH is used as the prefix even when it is empty. The context's
        // device ID filter goes into the request along with certType, uniqueSign and telNumber.
        String req=MakeRequest.makeApplyAndDownRequest(certType, uniqueSign, telNumber,p10, envP10,
                context.getDevIDFilter(),androidAttrMap);
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:"
                + req);
        ConnectParam param = new ConnectParam(gatewayIp,gatewayPort,CertUrlUtil.JSONMODEL_PATH + "/cert_apply_and_down",1);
        param.setBodyParams(req);
        Map<String, String> headerParams = new HashMap<String, String>();
        // Service-Type CERTAPPLYANDDOWN goes with the "/cert_apply_and_down" path built above.
        headerParams.put("Service-Type", "CERTAPPLYANDDOWN");
        headerParams.put("Content-Type", "application/json");
        param.setHeaderParams(headerParams);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        CertResponse certResponse = JSON.parseObject(outJson, CertResponse.class);
        if (!certResponse.getErrCode().equals("0")) {
            // 证书业务错误,显示信息
            String errorDesc = null;
            String errorMsg = null;
            // A message that repeats the code has the code removed before formatting. Example:
            // code "1001" with message "1001 invalid" gives "[1001] invalid".
            if(certResponse.getMessage().contains(certResponse.getErrCode())){
            	errorMsg = certResponse.getMessage().replace(certResponse.getErrCode(), "");
            }else{
            	errorMsg = certResponse.getMessage();
            }
            errorDesc = CommonUtil.buildString( "[",
            		certResponse.getErrCode(), "]",errorMsg);
            throw new PNXCertException("C0100103", errorDesc);
        }
		
        return certResponse;
    }	


    /**
     * 异步获取的证书信息
     * 
     * @param credential
     * @param p10
     * @param envP10
     * @param androidAttrMap
     * @return
     */
    private SelfCertAlias asyGetImportCertInfo(String credential, String p10,
            String envP10,Map<String,String> androidAttrMap){
    	// Builds the same body as the synchronous credential request but makes no network call.
    	// The returned object holds the service name, the Service-Type header and the body.
    	String req = MessageAssembly.appendCABodyRequest(credential, p10, envP10,androidAttrMap).toString();

    	// 封装请求报文
    	SelfCertAlias selfAlias = new SelfCertAlias("CERTMAKEBYIDENTIFIER");
    	selfAlias.setHeaderByKey("Service-Type", "CERTMAKEBYIDENTIFIER");

    	selfAlias.setRequest(req);
    	MLog.i("asyGetImportCertInfo", "selfAlias self:" + selfAlias);
    	return selfAlias;
    }

    /**
     * 异步解析的证书信息
     * 
     * @param selfAlias
     * @return
     * @throws PNXCertException
     */
    private CertResponse asyParseImportCertXml(SelfCertAlias selfAlias) throws PNXCertException{
        // The object must already carry the gateway reply; a null object or an empty reply fails
        // with C0100126.
        if (selfAlias == null || TextUtils.isEmpty(selfAlias.getReponse())) {
            throw new PNXCertException("C0100126");
        }
        // The stored reply is parsed with the same parser as synchronous credential requests, so
        // it must be in that gateway message form.
        CertResponse  certResponse = GwReponseParse.parserCertResponse(selfAlias.getReponse().getBytes());
        if (!certResponse.getErrorcode().equals("0")) {
            // 证书业务错误,显示信息
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                    certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100103", errorDesc);
        }

        return certResponse;
    }




    /**
     * 函数功能说明：向网关请求证书,并解析返回的报文返回CertResponse对象
     * 
     * 
     * @param credential
     * @param p10
     * @param envP10
     * @param gatewayIp
     * @param gatewayPort
     * @param androidAttrMap 用于存放Android相关信息
     * @return CertResponse
     * @throws NetException 
     * 
     */
    private CertResponse requestCertsFromCA(String transactionID, String credential, String p10,
            String envP10, int httpType, String gatewayIp, int gatewayPort, String serverInterface,Map<String , String> androidAttrMap)
            throws NetException,PNXCertException {
        // MessageAssembly form only, whatever JSONMODEL_PATH holds. The request goes to
        // serverInterface with the caller's httpType, and the first argument of the body builder
        // is an empty string.
        String req = MessageAssembly.appendCABodyRequest("", credential, p10, envP10,androidAttrMap).toString();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");

        ConnectParam param = new ConnectParam(gatewayIp,gatewayPort,serverInterface,httpType);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);

        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
        // 解析返回的xml，并生成CertResponse对象
        CertResponse certResponse = GwReponseParse.parserWMCertResponse(retxml);
        // The reply was parsed with parserWMCertResponse, not parserCertResponse. The error check
        // and the C0100103 mapping are the same.
        if (!certResponse.getErrorcode().equals("0")) {
            // 证书业务错误,显示信息
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                    certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100103", errorDesc);
        }
        
        return certResponse;
    }

    
    /**
     * 获取证书列表，本方法不支持异步操作
     * 
     * @return
     * @throws PNXCertException
     */
    public List<CertEntry> getCertList() throws PNXCertException {
        // Combines two sources: entries from the handler's key store and, for a soft handler only,
        // SM2 certificates stored as files.
        List<KeyEntry> keyEntryList = getKeyEntryList();
        List<CertEntry> certList = new ArrayList<CertEntry>();
        if (keyEntryList != null) {
            for (KeyEntry keyEntry : keyEntryList) {
                // A soft handler stores encryption entries as "<alias>_dle". They are left out of
                // the list and attached to their signing entry by tranceKeyEntry. Example:
                // "abc_dle" is skipped and "abc" is listed.
                if(certHandler instanceof SoftHandler){
                  // 软证书跳过别名含_dle的条目
                    if(keyEntry.getAilas().lastIndexOf("_dle") == -1){
                        certList.add(tranceKeyEntry(keyEntry));
                    }
                }else if(certHandler instanceof HardHandler){
                    certList.add(tranceKeyEntry(keyEntry));
                }
            }
        }

        // File-based SM2 certificates exist only for soft storage, so only a soft handler scans
        // for them.
        if (certHandler instanceof SoftHandler) {
            // 加入SM2证书
            certList.addAll(loadSM2Certs());
        }
        return certList;
    }

    /**
     * 获取密钥文件下证书列表
     * 
     * @return
     * @throws PNXCertException
     */
    private List<KeyEntry> getKeyEntryList() throws PNXCertException {
        // I/O failures map to C0100001 and other failures to C0100002. A null list from the
        // handler is passed through, and getCertList treats it as empty.
        reset();
        List<KeyEntry> g_KeyEntryList =null;
        try {
            g_KeyEntryList = certHandler.getKeyEntryList();
        } catch (IOException e) {            
            MLog.e("getKeyEntryList", "IOException", e);
            throw new PNXCertException("C0100001", e);
        } catch (Exception e) {
            MLog.e("getKeyEntryList", "Exception", e);
            throw new PNXCertException("C0100002", e);
        }

        return g_KeyEntryList;

    }

    /**
     * 获取本地SM2证书列表
     * 
     * @return
     * @throws PNXCertException
     */
    private List<CertEntry> loadSM2Certs() throws PNXCertException {
        List<CertEntry> certList = new ArrayList<CertEntry>();
        // Scans the cache directory for .cer files. Certificates that CommonUtil.isSM2Cert rejects
        // are skipped.
        File[] files = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR, ".cer");
        if (files != null && files.length > 0) {
            try {
                for (File file : files) {
                    X509Cert x509Cert = new X509Cert(new FileInputStream(file));
                    if (CommonUtil.isSM2Cert(x509Cert)) {
                        CertEntry certEntry = new CertEntry();
                        // The alias is the public-key digest passed through convertBase64Biagonal,
                        // the same conversion applied to file names when these certificates were
                        // written.
                        String ailas = getAlias(x509Cert.getPublicKey());
                        ailas = FileUtil.convertBase64Biagonal(ailas);
                        certEntry.setAilas(ailas);
                        setCertEntry(certEntry, x509Cert);
                        certEntry.setKeyType("SM2");
                        // 同名的.doublecer文件为加密证书
                        String encCertPath = file.getAbsolutePath().replaceAll("\\.cer$", ".doublecer");                        
                        // The encryption certificate path replaces a trailing ".cer" of the
                        // signing file: ".../abc.cer" becomes ".../abc.doublecer". It is attached
                        // only when that file exists.
                        File encFile = new File(encCertPath);
                        if(encFile.exists()){
                            x509Cert = new X509Cert(new FileInputStream(encFile));
                            certEntry.setBase64EncCert(new String(Base64.encode(x509Cert.getEncoded())));
                        }
                    
                        certList.add(certEntry);
                    }
                }
            } catch (Exception e) {
                // A single unreadable file aborts the whole listing with C0100001; it is not
                // skipped.
                MLog.e("loadSM2Certs", "Exception", e);
                throw new PNXCertException("C0100001", e);
            }
        }
        MLog.d("SM2 Certs num", certList.size() + " ");
        return certList;
    }

    /*
     * 证书管理类
     */
	/**
	 * 将keystorage中的证书信息转换为证书对象
	 * 
	 * @param entry
	 *            keystorage中保存的证书信息
	 * @return 证书对象
	 */
	private CertEntry tranceKeyEntry(cn.com.talvevo.ida.util.pki.keystore.KeyEntry entry) {
		// Copies the alias and certificate fields, attaches an encryption certificate when the
		// handler has one, and then classifies the key type.
		CertEntry certEntry = new CertEntry();
			certEntry.setAilas(entry.getAilas());
			setCertEntry(certEntry, entry.getCert());
		if (certHandler instanceof HardHandler) {
			// 获取加密证书
			try {
				// A hard handler looks up the encryption entry under the same alias. Any failure,
				// errors included, is only logged and leaves the encryption certificate unset.
				cn.com.talvevo.ida.util.pki.keystore.KeyEntry keyEntry = ((HardHandler) certHandler).getPublicEncKeyEntry(certEntry.getAilas());
				if (keyEntry != null) {
					certEntry.setBase64EncCert(new String(Base64.encode(keyEntry.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "HardHandler tranceKeyEntry", e);
			}
		} else if (certHandler instanceof SoftHandler) {
			try {
				// A soft handler looks for "<alias>_dle", the name importDoubleP12 saves
				// encryption entries under.
				cn.com.talvevo.ida.util.pki.keystore.KeyEntry keyEntry = ((SoftHandler) certHandler).getPublicEncKeyEntry(certEntry.getAilas()+"_dle");
				if (keyEntry != null && keyEntry.getCert() != null) {
					certEntry.setBase64EncCert(new String(Base64.encode(keyEntry.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
			}
		}
		try{
			// Key types starting with "SM" are reported as SM2 and every other type as RSA. An
			// error here leaves the key type unset.
			if(entry.getCert().getPublicKey().getKeyType().startsWith("SM")){
				certEntry.setKeyType("SM2");
			}else{
				certEntry.setKeyType("RSA");
			}
		}catch(Exception e){
			MLog.e(TAG, "tranceKeyEntry", e);
		}
		return certEntry;
	}

	private void setCertEntry(CertEntry certEntry, X509Cert cec) {
		certEntry.setIssuer(cec.getIssuer());
		certEntry.setNotAfter(cec.getNotAfter());
		certEntry.setNotBefore(cec.getNotBefore());
		certEntry.setSerialNumber(cec.getSerialNumber());
		certEntry.setSubject(cec.getSubject());
		certEntry.setVersion(cec.getVersion());
		certEntry.setSignalGid(cec.getSignatureAlgName());
		certEntry.setStringSerialNumber(cec.getStringSerialNumber());
		// The expiry flag compares notAfter with the current time; see differentDaysByMillisecond.
		certEntry.setExpireFlag(differentDaysByMillisecond(certEntry.getNotAfter()));
		try {
			// An encoding failure is only logged. base64Cert then stays unset while the other
			// fields are filled.
			certEntry.setBase64Cert(new String(Base64.encode(cec.getEncoded())));
		} catch (PKIException e) {
			MLog.e("setCertEntry", "PKIException", e);
		}
	}

	public String differentDaysByMillisecond(Date expireDate) {
		// Returns "" without a date, "2" once expired, "3" when expiry is at most 30 days away and
		// "1" otherwise.
		if (expireDate == null) {
			return "";
		}
		// 比较expireDate是否过期
		Date date1 = new Date();
		// 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000. The value is above the int
		// maximum, which is why the product starts from a long.
		long thresholdValue=30L*24*60*60*1000;//默认为30天
		long diff2 = expireDate.getTime() - date1.getTime(); // 两个时间差，单位毫秒
		// Example: an expiry 10 days ahead gives 864,000,000 ms, which is not negative and within
		// the threshold, so "3". An expiry equal to now gives 0 and also "3".
		if (diff2 < 0) {
			return "2";// 过期
		} else {
			if (diff2 <= thresholdValue) {// 预警
				return "3";// 阈值预警
			}
		}
		return "1";// 正常
	}

	/**
	 * 以公钥SHA1摘要的Base64编码作为别名
	 * 
	 * @param pubkey
	 * @throws PNXCertException
	 */
	private String getAlias(JKey pubkey) throws PNXCertException {
		try {
			// The soft library is initialized before the session is opened, unlike in
			// getSoftAlias. Both compute the same SHA1/Base64 digest, so their aliases match those
			// of genP10Alias.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = session.digest(mech, pubkey.getKey());
			return new String(Base64.encode(dig));
		} catch (PKIException e) {
			MLog.e("getAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	/**
	 * 以公钥SHA1摘要的Base64编码作为别名（不初始化软算法库）
	 * 
	 * @param pubkey
	 * @throws PNXCertException
	 */
	private String getSoftAlias(JKey pubkey) throws Exception {
		try {
			// Opens the soft session without initializing the library, the same way genP10Alias
			// does. PKI errors become C0100109.
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = session.digest(mech, pubkey.getKey());
			return new String(Base64.encode(dig));
		} catch (PKIException e) {
			MLog.e("getSoftAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	private String createSubject(String credential) throws PNXCertException {
		// A null or empty credential fails with C0100102 before anything is generated.
		if (CommonUtil.isEmpty(credential)) {
			throw new PNXCertException("C0100102");
		}
		MLog.i("cert Credential", credential);
		return CommonUtil.buildString("CN=", credential, ",C=CN");
	}

	/**
	 * 根据证书别名，删除keystorage中相应的证书
	 * 
	 * @param alias
	 *            证书别名
	 * @return true: 成功
	 * @throws PNXCertException
	 */
	public boolean deleteCert(String alias) throws PNXCertException {
		reset();
		try {
			boolean resultFlag;
			// SM2 file storage is tried first. Only when no SM2 files exist for the alias is the
			// handler's key store asked to delete the entry.
			if (deleteSM2Cert(alias)) {
				resultFlag = true;
			} else {
				resultFlag = certHandler.delKeyEntry(alias);
			}
			return resultFlag;

		} catch (PNXCertException e) {
			MLog.e("deleteCert", "deleteCert PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("deleteCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("deleteCert", "deleteCert exception", e);
			throw new PNXCertException("C0100301", e);
		}
	}
	
	public void deleteExistCert(String alias){
		// Every exception is swallowed, so a cleanup call in a finally block cannot replace the
		// exception that is already propagating.
		try{
			if(deleteSM2Cert(alias)){
				MLog.i("deleteCert", "alias:"+alias+",del sm2 soft cert success");
			}else{
				// The alias was not found as SM2 files, so it is treated as a handler store entry;
				// a CKID is passed here on hard handler cleanup paths.
				certHandler.delKeyEntry(alias);
				MLog.i("deleteCert", "alias:"+alias+",del hard cert success");
			}
		}catch(Exception e){
			MLog.e(TAG, "deleteCert exception", e);
		}
	}

	private boolean deleteSM2Cert(String sn) throws PNXCertException {
		// The empty first branch means: go on if a .p12 file exists, otherwise go on only if split
		// files exist. When neither is present the method returns false.
		String p12filePath = FileUtil.buildFilePathByChdir(sn, ".p12");
		if (FileUtil.isFileExist(p12filePath)) {
		}else if(!CertFileUtil.isSm2SplitFileExists(sn)){
			return false;
		}
		// The .cer file is removed for both storage forms.
		String cerfilePath = FileUtil.buildFilePathByChdir(sn, ".cer");
		FileUtil.deleteFile(cerfilePath);
		boolean isSuc = false;
		// Either the .p12 file or, for split storage, only the signing split files are removed;
		// both count as success.
		if (FileUtil.isFileExist(p12filePath)) {
			FileUtil.deleteFile(p12filePath);
			isSuc = true;
			MLog.i("SM2Cert", "rm p alias:" + sn);
		} else {
			// 只删除拆分出来的文件
			MLog.i("Split singleSM2Cert", "rm p alias:" + sn);
			CertFileUtil.deleteSignleSplitFile(sn);
			isSuc = true;
		}
		// isSuc is true whenever this point is reached. The dual-certificate files, either
		// .doublecer with .doublep12 or the dual split files, are removed along with the signing
		// part.
		if (isSuc) {
			// 是否有对应的双证证书
			String p12filePath_double = FileUtil.buildFilePathByChdir(sn, ".doublep12");
			String cerfilePath_double = FileUtil.buildFilePathByChdir(sn,
					".doublecer");
			FileUtil.deleteFile(cerfilePath_double);
			if (FileUtil.isFileExist(p12filePath_double)) {
				FileUtil.deleteFile(p12filePath_double);
				MLog.i("SM2Cert", "rm dp alias:" + sn);
			} else {
				// 只删除拆分出来的文件
				MLog.i("Split doubleSM2Cert", "rm p alias:" + sn);
				CertFileUtil.deleteDoubleSplitFile(sn);
			}
		}
		return isSuc;
	}
	
	private boolean deleteSplitSM2Cert(String sn){
		boolean isSuc = false;
		String p12filePath = FileUtil.buildFilePathByChdir(sn, ".p12");
		if (FileUtil.isFileExist(p12filePath)) {
			FileUtil.deleteFile(p12filePath);
			String cerfilePath = FileUtil.buildFilePathByChdir(sn, ".cer");
			FileUtil.deleteFile(cerfilePath);
			isSuc = true;
			MLog.i("SM2Cert", "rm p alias:" + sn);
		}
		if (isSuc) {
			// 是否有对应的双证证书
			String p12filePath_double = FileUtil.buildFilePathByChdir(sn, ".doublep12");
			if (FileUtil.isFileExist(p12filePath_double)) {
				FileUtil.deleteFile(p12filePath_double);
				String cerfilePath_double = FileUtil.buildFilePathByChdir(sn, ".doublecer");
				FileUtil.deleteFile(cerfilePath_double);
				isSuc = true;
				MLog.i("SM2Cert", "rm dp alias:" + sn);
			}
		}
		return isSuc;
	}

	/**
	 * 根据证书别名和私钥密码，删除keystorage中相应的私钥
	 * 
	 * @param alias
	 *            证书别名
	 * @param password
	 *            私钥的密码
	 * @return true： 成功
	 * @throws PNXCertException
	 */
	public boolean deleteCert(String alias, String password) throws PNXCertException {
		reset();
		try {
			boolean resultFlag;
			// With a password, the password is checked against the SM2 files before they are
			// deleted. Store entries are deleted by the handler with the password.
			if (deleteSM2Cert(alias, password)) {
				resultFlag = true;
			} else {
				resultFlag = certHandler.delKeyEntry(alias, password);
			}
			return resultFlag;

		} catch (PNXCertException e) {
			MLog.e("deleteCert", "deleteCert PNXCertException", e);
			// The failing code is also kept with setErrorCode before re-throwing.
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (PNXClientException e) {
			MLog.e("deleteCert", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("deleteCert", "deleteCert exception", e);
			setErrorCode("C0100301");
			throw new PNXCertException("C0100301", e);
		}
	}

	private boolean deleteSM2Cert(String sn, String pwd) throws PNXCertException, PNXClientException {
		String p12filePath = FileUtil.buildFilePathByChdir(sn, ".p12");
		// The key entry is loaded as a password check. A null result fails with C0100202 before
		// anything is deleted.
		if (FileUtil.isFileExist(p12filePath)) {
			KeyEntry keyEntry = CertFileUtil.loadSM2KeyEntry(pwd, p12filePath, context, bind);
			if(keyEntry == null){
				throw new PNXCertException("C0100202");
			}
			return deleteSM2Cert(sn);
		} else if(CertFileUtil.isSm2SplitFileExists(sn)){
			// Split storage is checked the same way before deletion.
			KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(sn, pwd, context, bind);
			if(keyEntry == null){
				throw new PNXCertException("C0100202");
			}
			return deleteSM2Cert(sn);
		}
		// false tells deleteCert to fall back to the handler's key store.
		return false;
	}
	
	public boolean changeCertPwd(String alias, String oldPwd, String newPwd) throws PNXCertException {
		reset();
		try {
			// 判断是否是SM2证书
			String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
			boolean flag = false;
			// Three storage forms are handled: an SM2 .p12 file, SM2 split files, and otherwise
			// the handler's key store.
			if (FileUtil.isFileExist(p12filePath)) {
				KeyEntry keyEntry = null;
				try {
					keyEntry = CertFileUtil.loadSM2KeyEntry(oldPwd, p12filePath, context, bind);
				} catch (Exception e) {
					throw e;
				}
				// Loading the entry with the old password proves the password; the file is then
				// rewritten under the new one.
				flag = certHandler.updateSM2Pwd(keyEntry, p12filePath, newPwd);
				if (flag) {
					// 是否存在双证
					String encp12filePath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
					// The encryption .doublep12 is re-protected only after the signing file
					// succeeded, and its result then becomes the return value.
					if (FileUtil.isFileExist(encp12filePath)) {
						KeyEntry enckeyEntry = CertFileUtil.loadSM2KeyEntry(oldPwd, encp12filePath, context, bind);
						if (enckeyEntry != null) {
							flag = certHandler.updateSM2Pwd(enckeyEntry, encp12filePath, newPwd);
							MLog.i("changeCertPwd", "...dle success");
						}
					}
				}
			} else if (CertFileUtil.isSm2SplitFileExists(alias)) {
				// 拆分方式存储的sm2证书
				KeyEntry keyEntry = null;
				try {
					keyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind);
				} catch (Exception e) {
					throw e;
				}
				// Split storage keeps each part in three files. updateSM2Pwd rewrites the ".jit"
				// set; the ".doublejit" set follows only if the first succeeded and that set
				// exists.
				flag = updateSM2Pwd(alias, ".jit", newPwd, keyEntry);
				if(flag && CertFileUtil.isSm2SplitFileExists(alias, ".doublejit")){
					KeyEntry enckeyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind, ".doublejit");
					if(enckeyEntry != null){
						flag = updateSM2Pwd(alias, ".doublejit", newPwd, enckeyEntry);
						MLog.i("changeCertPwd", "sm2doubleSplitpwdcert...dle success");
					}
				}
			} else {
				// Neither SM2 form exists, so the handler changes the password in its own store.
				flag = certHandler.changePassword(alias, oldPwd, newPwd);
			}
			return flag;
		} catch (PNXCertException e) {
			MLog.e("changeCertPwd", "PNXCertException", e);
			throw e;
		} catch (PKIException e) {
			MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
			// PKI errors map to C0100401, and other non-certificate errors to C0100402.
			throw new PNXCertException("C0100401", e);
		} catch (Exception e) {
			MLog.e("changeCertPwd", "changeCertPwd exception", e);
			throw new PNXCertException("C0100402", e);
		}
	}
	
	private boolean updateSM2Pwd(String sn, String fileSuffix, String newPwd, KeyEntry keyEntry) throws Exception{
		boolean flag = false;
		// Example: sn "abc" with suffix ".jit" updates the files for "abc_1", "abc_2" and "abc_3".
		// All three are attempted before the results are combined, and the result is true only if
		// all three succeed.
		String filePath = FileUtil.buildFilePathByChdir(sn+"_1", fileSuffix);
		boolean flag1 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
		filePath = FileUtil.buildFilePathByChdir(sn+"_2", fileSuffix);
		boolean flag2 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
		filePath = FileUtil.buildFilePathByChdir(sn+"_3", fileSuffix);
		boolean flag3 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
		flag = flag1&&flag2&&flag3;
		return flag;
	}

	public String getCertPfxFilePath(String alias, String pwd) throws PNXCertException {
		MLog.e("jitdev","getCertPfxFilePath:"+alias);
		reset();
		try {
			// The key entry is read from the handler only, so SM2 file storage is not consulted
			// here, unlike in exportP12File.
			KeyEntry keyEntry = certHandler.getKeyEntry(alias, pwd);
			X509Cert x509Cert = keyEntry.getCert();
			// The path is "<CN>_<serial>.pfx" built by getCertFilePath. If extractCN yields
			// "alice" and the serial is "1A2B", the name is "alice_1A2B.pfx".
			String filePath = getPfxCertFilePath(x509Cert);
			// Holding the static lock makes the check and the rewrite one step across instances.
			synchronized (object_lock) {
				MLog.e("jitdev",filePath+","+object_lock);
				// The file is regenerated only when isWritePfx reports it missing, empty,
				// unreadable with pwd, or holding a different certificate. The same path is
				// returned in both cases.
				if(isWritePfx(filePath, x509Cert, pwd)){
					generatePfxFile(keyEntry.getKey(), x509Cert, pwd.toCharArray(), filePath);
					MLog.e("jitdev","getCertPfxFilePath1 end.");
					return filePath;
				}else{
					return filePath;
				}
			}
		} catch (PNXCertException e) {
			MLog.e("getCertPfxFilePath", "Read keyStorage fail", e);
			throw e;
		} catch (Exception e) {
			MLog.e("getCertPfxFilePath", CommonUtil.buildString("create pfx cert file exception[",
					"C0100106", "]"), e);
			throw new PNXCertException("C0100106", e);
		}
	}
	
	private boolean isWritePfx(String filePath, X509Cert cec, String pwd){
		// Returns false only when an existing, non-empty file decrypts with pwd and contains
		// exactly the given certificate. Any error, such as a different password, forces a
		// rewrite.
		try{
			File f = new File(filePath);
			if(!f.exists()){
				MLog.e("jitdev",filePath+", not exist.");
				return true;
			}
			long len = f.length();
			if(len==0){
				MLog.e("jitdev",filePath+", len=>"+len);
				return true;
			}
			PKCS12 pkcs12 = new PKCS12();
			pkcs12.load(filePath);
			pkcs12.decrypt(pwd.toCharArray());
			byte[] certInPfx = pkcs12.getCertificate().getEncoded();
			if(!Arrays.equals(certInPfx, cec.getEncoded())){
				MLog.e("jitdev","cert no equals");
				return true;
			}
			
			return false;
		}catch(Throwable e){
			MLog.e("jitdev","isWritePfx",e);
			return true;
		}
	}

	private String getPfxCertFilePath(X509Cert x509Cert) {
		return getCertFilePath(x509Cert, ".pfx");
	}

	private String getCertFilePath(X509Cert x509Cert, String fileEXT) {
		StringBuffer filename = new StringBuffer();
		// The file name joins the subject's CN and the serial string with "_"; certificates that
		// share both values share one file.
		String cn1 = CommonUtil.extractCN(x509Cert.getSubject());
		filename.append(cn1);
		filename.append("_");
		filename.append(x509Cert.getStringSerialNumber());
		return FileUtil.buildFilePathByChdir(filename.toString(), fileEXT);
	}

	public boolean exportP12File(String alias, String filePath, String pwd) throws PNXCertException {
		reset();
		try {
			// queryKeyEntry looks in SM2 .p12, then SM2 split files, then the handler store. The
			// entry is written as PKCS#12 protected by pwd.
			KeyEntry keyEntry = queryKeyEntry(alias, pwd);
			generatePfxFile(keyEntry.getKey(), keyEntry.getCert(), pwd.toCharArray(), filePath);
			return true;
		} catch (PNXCertException e) {
			MLog.e("exportP12File", "PNXCertException", e);
			throw e;
		} catch (Exception e) {
			MLog.e("exportP12File", CommonUtil.buildString("create pfx cert file exception[",
					"C0100106", "]"), e);
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 导入pkcs#12
	 * 
	 * @param filePath
	 * @param pfxPassword
	 * @param newPwd
	 *            软私钥文件重新生成时，新密码的指定-新密码
	 * @throws PNXCertException
	 */
	public void importP12(String filePath, String pfxPassword, String newPwd) throws PNXCertException {
		try {
			// A missing file maps to C0100111, the same code the stream variant uses for other
			// failures.
			FileInputStream fis = new FileInputStream(filePath);
			importP12(fis, pfxPassword, newPwd);
		} catch (FileNotFoundException e) {
			MLog.e(CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e.toString(), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	protected void importP12(InputStream fis, String pfxPassword, String newPwd) throws PNXCertException {
		try {
			KeyEntry keyEntry = CertFileUtil.loadP12File(fis, pfxPassword.toCharArray());
			X509Cert cec = keyEntry.getCert();
			// An SM2 certificate is written as files named after its public-key digest and
			// protected by newPwd. Any other certificate goes to the handler's store after its
			// alias is recorded as RSA.
			if(CommonUtil.isSM2Cert(cec)){
				String alias = getAlias(cec.getPublicKey());
				savePfxCert(keyEntry.getKey(), newPwd, cec, alias);
			}else{
				CertFileUtil.recordCertAlias(getAlias(cec.getPublicKey()), "RSA");
				certHandler.setPrivateKeyPassWord(newPwd);
				certHandler.saveKeyCert(keyEntry);
			}
		} catch (PNXCertException e) {
			MLog.e("importP12", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("importP12", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("importP12", CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e);
			throw new PNXCertException("C0100111", e);
		}
	}
	
	protected void importDoubleP12(InputStream signIS, InputStream encIS,String pfxPassword, String newPwd) throws PNXCertException {
		try {
			// Both PKCS#12 inputs must open with the same pfxPassword. The signing entry is stored
			// first and its digest gives the alias for both.
			KeyEntry keyEntry = CertFileUtil.loadP12File(signIS, pfxPassword.toCharArray());
			X509Cert cec = keyEntry.getCert();
			String alias = getAlias(cec.getPublicKey());
			CertFileUtil.recordCertAlias(alias, "RSA");
			certHandler.setPrivateKeyPassWord(newPwd);
			certHandler.saveKeyCert(keyEntry);
			
			keyEntry = CertFileUtil.loadP12File(encIS, pfxPassword.toCharArray());
			// The encryption entry is saved as "<alias>_dle", the name getCertList hides and
			// tranceKeyEntry looks up to attach the encryption certificate.
			certHandler.saveKeyCertWithAlias(keyEntry,alias+"_dle");
		} catch (PNXCertException e) {
			MLog.e("importDoubleP12", "PNXCertException", e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("importDoubleP12", "PNXClientException", e);
			throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception e) {
			MLog.e(CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e.toString(), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	private void generatePfxFile(JKey jprvKey, X509Cert cert, char[] _password, String fileName)
			throws PKIException {
		PKCS12 pkcs12 = new PKCS12();
		// The PKCS#12 file is written directly to fileName, protected by the given password.
		pkcs12.generatePfxFile(jprvKey, cert, _password, fileName);
		MLog.e("jitdev",fileName+", exprot success.");
	}

	private void generateSmFile(JKey jprvKey, X509Cert cert, String _password, String filePath)
			throws PKIException, IOException {
		// SMFileTool builds the SM2 file bytes protected by the password, and
		// SmSplitFile.genAllSm2File writes them for filePath.
		byte[] smbuf = SMFileTool.genSM2FileFromJIT(_password, cert, jprvKey);
		SmSplitFile.genAllSm2File(smbuf, filePath);
	}

	private void generateCertFile(String filePath, byte[] certByte) throws IOException {
		// The encoded certificate bytes are written as they are, overwriting any existing file at
		// that path.
		FileOutputStream fos = new FileOutputStream(filePath);
		fos.write(certByte);
		fos.close();
		MLog.i("generateCertFile", "filePath:" + filePath + ",sm2 cert证书写入成功");
	}

    private P10RequestData genOldRSAP10(String credential, int keySize, KeyEntry keyEntry) throws
            PNXCertException {
        // Builds the request from the existing key entry instead of a new key, under
        // CN=<credential>,C=CN.
        String subject = this.createSubject(credential);

        P10RequestData p10Requestdata;
        try {
            p10Requestdata = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception ex) {
            MLog.e("genOldRSAP10", "generate RSA P10 requestData Exception", ex);
            throw new PNXCertException("C0100108", ex);
        }
        return p10Requestdata;
    }

    /**
     * 根据主题获取产生P10
     */
    private P10RequestData genOldRSAP10BySubject(String subject, KeyEntry keyEntry) throws PNXCertException {

        // Same as genOldRSAP10, but the subject is used as given.
        P10RequestData p10Requestdata;
        try {
            p10Requestdata = certHandler.genUpdatedP10Request(subject, "RSA", keyEntry);
        } catch (PNXCertException e) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception ex) {
            MLog.e("genOldRSAP10BySubject", "generate RSA P10 requestData Exception", ex);
            throw new PNXCertException("C0100108", ex);
        }
        return p10Requestdata;
    }

    /**
     *  升级证书
     * @param upgradeType "delay" 时沿用原密钥产生P10；"update" 时成功后删除原证书，失败后删除新证书
     */
    public boolean upgradeRSACert(String certAlias, String credential, String pwd, String gatewayIp,
            String upgradeType, int gatewayPort) throws PNXCertException, NetException {
        this.reset();
        // isNewCert tells the response check and the save whether a new key was generated.
        // upgraded marks a finished save for the finally block.
        boolean isNewCert = false;
        boolean upgraded = false;
        String p10alias = null;
        int keySize = 1024;
        String errCode = "C0100103";
        JKeyPair privateKey = null;
        String p10 = null;
        P10RequestData requestData = null;
        try {

            // The current key is loaded with the caller's password. It signs the gateway challenge
            // and, for "delay", also signs the new request.
            KeyEntry keyEntry = this.certHandler.getKeyEntry(certAlias, pwd);

            MLog.e("CertManager","serialNumber:"+keyEntry.getCert().getStringSerialNumber());
            MLog.e("CertManager","certAlias:"+certAlias);
            MLog.e("CertManager","ckid:"+keyEntry.getAilas());

            if(keyEntry == null) {

                MLog.e("CertManager","upgradeRSACert error: keyentry is empty");
                throw new PNXCertException("C0100002");

            } else {
                // Key size derivation: a modulus whose bitLength is 2048 sets keySize to 2048, the
                // size used for a replacement key. A first element that is not an INTEGER fails
                // with C0100136.
                byte[] keyBytes = keyEntry.getCert().getCertStructure().getSubjectPublicKeyInfo()
                        .getPublicKeyData().getBytes();
                ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(keyBytes));
                Object o = seq.getObjectAt(0);
                if(!(o instanceof DERInteger)) {

                    MLog.e("CertManager","upgradeRSACert error: 获取证书密钥长度错误");
                    throw new PNXCertException("C0100136");

                } else {
                    BigInteger bigKey = ((DERInteger) o).getValue();
                    keySize = bigKey.bitLength();

                    MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
                    // The gateway returns a challenge for the current serial. It is signed as
                    // PKCS#7 with the current key and also becomes the CN of the new request.
                    String random = this.requestSignData(keyEntry.getCert().getStringSerialNumber(), gatewayIp, gatewayPort);
                    byte[] p7DataByte = this.getP7SignData(certAlias, random, pwd, keyEntry);
                    String p7Data = new String(Base64.encode(p7DataByte));

                    this.certHandler.setPrivateKeyPassWord(pwd);
                    // "delay" keeps the existing key (isNewCert false). Any other type generates a
                    // new key of the same size and records its alias as RSA.
                    if("delay".equals(upgradeType)) {
                        errCode = "C0100103";
                        requestData = this.genOldRSAP10(random, keySize, keyEntry);
                        p10 = requestData.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        isNewCert = false;

                    } else {
                        requestData = this.genRSAP10(random, keySize);
                        errCode = "C0100103";
                        p10 = requestData.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        CertFileUtil.recordCertAlias(p10alias, "RSA");
                        MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
                        isNewCert = true;
                    }

                    String envP10 = p10;

                    errCode = "C0100103";
                    // upgradeType travels as the last field of the request, the parameter named
                    // keyType in upgradeCertsFromCA.
                    CertResponse certRep = this.upgradeCertsFromCA(p7Data, p10, envP10, gatewayIp, gatewayPort, upgradeType);
                    if (this.verfiyCertResponseFail(certRep, "RSA", isNewCert)) {
                        return false;
                    } else {
                        // isNewCert is passed on as saveRSACert's isSave argument.
                        this.saveRSACert(certRep, p10alias, requestData.getCKID(), isNewCert, privateKey);
                        upgraded = true;
                        return true;
                    }
                }
            }
        } catch (PNXCertException certError) {

            MLog.e("upgradeRSACert", "request RSA cert PNXCertException", certError);

            throw certError;

        } catch (PKIException pkiError) {

            MLog.e("upgradeRSACert", "request RSA cert PKIException", pkiError);

            // PKI errors take errCode, which is C0100103 on every branch.
            throw new PNXCertException(errCode, pkiError);
        } catch (NetException neterror) {

            MLog.e("upgradeRSACert", "request RSA cert NetException", neterror);
            throw neterror;
        } catch (PNXClientException clientError) {

            MLog.e("upgradeRSACert", "PNXClientException", clientError);

            throw new PNXCertException(clientError.getErrorCode(), clientError.getErrorDesc());
        } catch (Exception ex) {

            MLog.e("upgradeRSACert", "request RSA cert Exception", ex);

            throw new PNXCertException("C0100103", ex);
        } finally {
            // 更新失败时删除新生成的证书，成功时删除原证书
            if ("update".equals(upgradeType) && p10alias != null) {
                // For "update", failure deletes the new key and success deletes the old
                // certificate by its alias. "delay" leaves both in place.
                if (!upgraded) {
                    if (this.certHandler instanceof HardHandler) {
                        if (requestData != null) {
                            this.deleteExistCert(requestData.getCKID());
                        }
                    } else {
                        this.deleteExistCert(p10alias);
                    }
                } else {
                    this.deleteExistCert(certAlias);
                }
            }
        }
    }

    /**
     *  升级证书--sm2
     * @param upgradeType "delay" 时沿用原密钥产生P10；"update" 时成功后删除原证书，失败后删除新证书
     */
    public boolean upgradeSM2Cert(String certAlias, String credential, String pwd, String gatewayIp,
            String upgradeType, int gatewayPort) throws PNXCertException, NetException {
        boolean isNewCert = false;
        boolean upgraded = false;
        String p10alias = null;
        int keySize = 1024;
        P10RequestData p10Requestdata = null;
        this.reset();
        try {

            this.certHandler.setPrivateKeyPassWord(pwd);
            // The SM2 entry is read through getSm2KeyEntry, with the password already set on the
            // handler.
            KeyEntry keyEntry = this.certHandler.getSm2KeyEntry(certAlias, pwd);
            if(keyEntry == null) {

                MLog.e("CertManager","keyentry is empty");
                throw new PNXCertException("C0100002");

            } else {
                String random = this.requestSignData(keyEntry.getCert().getStringSerialNumber(), gatewayIp, gatewayPort);
                // An empty challenge stops the upgrade with C0100135 before anything is signed or
                // generated.
                if(CommonUtil.isEmpty(random)) {
                    MLog.e("CertManager","signData is empty");
                    throw new PNXCertException("C0100135");
                } else {
                    byte[] p7DataByte = this.getP7SignData(certAlias, random, pwd, keyEntry);
                    String p7Data = new String(Base64.encode(p7DataByte));
                    String p10 ;
                    if("delay".equals(upgradeType)) {

                        Session session = this.certHandler.getSession();
                        // "delay" builds the request from the existing key pair with the handler's
                        // session, signed with SM3withSM2.
                        p10Requestdata = this.getOldSM2P10(random, session, keyEntry);
                        p10 = p10Requestdata.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        isNewCert = false;
                        MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10alias + ",certAlias = >" + certAlias);
                    } else {

                        // Any other type generates a new SM2 key with the challenge as CN and
                        // records the alias as SM2.
                        p10Requestdata = this.genSM2P10(random, keySize);
                        p10 = p10Requestdata.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        CertFileUtil.recordCertAlias(p10alias, "SM2");
                        isNewCert = true;
                        MLog.i("update_upgradeSM2Cert_10alias", "p10alias = >" + p10alias + ",certAlias = >" + certAlias);
                    }

                    // The five-argument upgradeCertsFromCA sends p10 as both the new request and
                    // the old request.
                    CertResponse certRep = this.upgradeCertsFromCA(p7Data, p10, gatewayIp, gatewayPort, upgradeType);
                    if (this.verfiyCertResponseFail(certRep, "SM2", isNewCert)) {
                        return false;
                    } else {
                        // isNewCert is passed as opflag, so the encrypted private key is decoded
                        // only when a new key was generated.
                        this.saveSM2Cert(certRep, p10alias, pwd, p10Requestdata.getCKID(), isNewCert);
                        upgraded = true;
                        return true;
                    }
                }
            }
        } catch (PNXCertException certError) {

            MLog.e("upgradeSM2Cert", "request SM2 cert PNXCertException", certError);
            throw certError;

        } catch (NetException netError) {

            MLog.e("upgradeSM2Cert", "request SM2 cert NetException", netError);
            netError.printStackTrace();
            throw netError;

        } catch (PNXClientException clientError) {

            MLog.e("upgradeSM2Cert", "PNXClientException", clientError);
            throw new PNXCertException(clientError.getErrorCode(), clientError.getErrorDesc());

        } catch (Exception ex) {
            ex.printStackTrace();

            MLog.e("upgradeSM2Cert", "request SM2 cert Exception", ex);
            throw new PNXCertException("C0100103", ex);

        } finally {

            // 更新失败时删除新生成的证书，成功时删除原证书
            if ("update".equals(upgradeType) && p10alias != null) {
                // Same rule as upgradeRSACert: "update" deletes the new key on failure and the old
                // certificate on success.
                if (!upgraded) {
                    if (this.certHandler instanceof HardHandler) {
                        if (p10Requestdata != null) {
                            this.deleteExistCert(p10Requestdata.getCKID());
                        }
                    } else {
                        this.deleteExistCert(p10alias);
                    }
                } else {
                    this.deleteExistCert(certAlias);
                }
            }
        }
    }

    private String requestSignData(String serialNumber, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        String result = "";

        // The form is chosen by JSONMODEL_PATH, as for certificate requests. Both forms send the
        // certificate serial and return the random string from the reply.
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {

            String inxml = MessageAssembly.appendCertSnBodyRequest(serialNumber).toString();
            MLog.i("requestSignData", "INPARAM:" + inxml);

            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("Service-Type", "GETRANDOM");
            headerParams.put("Content-Type", "application/json");
            ConnectParam param =
                    new ConnectParam(gatewayIp, gatewayPort, "GETRANDOM", 1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(inxml);
            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);

            GetRandomResponse certResponse = GwReponseParse.parserMCSUpdatedCertResponse(retxml);
            // A non-zero code maps to C0100102 with "code[message]".
            if (!certResponse.getErrorcode().equals("0")) {
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100102", errorDesc);
            } else {
                result = certResponse.getRandom();
            }

        } else {

            String inJson = MakeRequest.makeRandomRequest(serialNumber);
            Map<String, String> headerParams = new HashMap<>();
            headerParams.put("Service-Type", "GETRANDOM");
            headerParams.put("Content-Type", "application/json");
            ConnectParam param =
                    new ConnectParam(gatewayIp, gatewayPort, CertUrlUtil.JSONMODEL_PATH + "/get_random", 1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(inJson);
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);

            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            GetRandomResponse randomResponse = JSON.parseObject(outJson, GetRandomResponse.class);
            if (!randomResponse.getErrCode().equals("0")) {
                String errorDesc;
                String errorMsg;
                // The JSON error text drops a repeated code, as in the eight-argument
                // requestCertsFromCA.
                if (randomResponse.getMessage().contains(randomResponse.getErrCode())) {
                    errorMsg = randomResponse.getMessage().replace(randomResponse.getErrCode(), "");
                } else {
                    errorMsg = randomResponse.getMessage();
                }
                errorDesc = CommonUtil.buildString("[", randomResponse.getErrCode(), "]", errorMsg);
                throw new PNXCertException("C0100102", errorDesc);
            } else {
                result = randomResponse.getRandom();
            }
        }
        return result;
    }

    /**
     * 生成签名
     * @param jkeyEntry 为空时通过certHandler按别名和密码加载密钥
     * @throws PNXCertException
     */
     protected byte[] getP7SignData(String alias, String original, String certPWD, KeyEntry jkeyEntry)
            throws PNXCertException {
        reset();
        // RSA signing with SHA1 is the default. A certificate recognized as SM2 switches to
        // SM3withSM2 and marks the PKCS#7 as the SM type.
        String mechanismType = "SHA1withRSAEncryption";
        boolean isSM2 = false;
        try {

            KeyEntry keyEntry = null;
            // A supplied entry is used as is; only when it is null is the entry read from the
            // handler with alias and password.
            if (jkeyEntry == null) {
                keyEntry = certHandler.getKeyEntry(alias, certPWD);
            } else {
                keyEntry = jkeyEntry;
            }

            if (CommonUtil.isSM2Cert(keyEntry.getCert())) {
                mechanismType = "SM3withSM2Encryption";
                isSM2 = true;
            }

            Session session = certHandler.getSession();
            Mechanism cryptoM = new Mechanism(mechanismType);
            PKCS7 p7 = new PKCS7(session);
            p7.setIsSMP7(isSM2);
            // The signer is the entry's private key, with its own certificate included; the other
            // three signing parameters are null.
            P7Param param = new P7Param();
            param.SetSignParam(keyEntry.getKey(), cryptoM,
                    new X509Cert[]{keyEntry.getCert()}, null, null, null);
            // original is turned into bytes with the platform default charset before signing.
            return p7.genP7_Sign(original.getBytes(), new P7Param[]{param},
                    true);
        } catch (PNXCertException e) {
            MLog.e("getP7SignData", "CertSign PNXCertException", e);
            throw e;
        } catch (IOException e) {
            MLog.e("getP7SignData", "CertSign IOException", e);
            throw new PNXCertException("C0100001", e);
        } catch (Exception e) {
            MLog.e("getP7SignData", "CertSign Exception", e);
            String errorcode;
            // Other signing failures map to C0100701 on a hard card and to C0100202 otherwise.
            if (isHardCard()) {
                errorcode = "C0100701";
            } else {
                errorcode = "C0100202";

            }
            throw new PNXCertException(errorcode, e);
        }

    }


    /**
     * 调用网关进行证书升级请求，旧P10与新P10相同
     * @throws PNXCertException
     * @throws NetException
     */
    private CertResponse upgradeCertsFromCA(
            String uniqueSign,
            String subject,
            String ip,
            int port,
            String keyType)
            throws PNXCertException, NetException {
        // Sends the same request as both the new and the old request.
        return upgradeCertsFromCA(uniqueSign,subject,subject,ip,port,keyType);
    }

    /**
     * 调用网关进行证书升级请求
     * @throws PNXCertException
     * @throws NetException
     */
    private CertResponse upgradeCertsFromCA(
            String uniqueSign,
            String subject,
            String oldsubject,
            String ip,
            int port,
            String keyType)
            throws PNXCertException, NetException {
        CertResponse certResponse = null;
        // The MessageAssembly form goes to CERTUPDATE; the JSON form goes to
        // "/cert_update_apply_and_down". Both map a non-zero code to C0100105.
        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String request = MessageAssembly.appendUdCertCABodyRequest(
                    uniqueSign, subject, oldsubject,keyType).toString();

            MLog.i("upgradeCertsFromCA", "INPARAM:" + request);

            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTUPDATE");
            ConnectParam param = new ConnectParam(ip, port, "CERTUPDATE", 1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(request);
            byte[] retxml = NetExecutors.getHttpExecutor()
                    .execute(param);
            certResponse = GwReponseParse.parserCertResponse(retxml);
            if (!certResponse.getErrorcode().equals("0")) {
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100105", errorDesc);
            }
        } else {
            String outJson = null;

            String requestJson = MakeRequest.makeUdCertCABodyRequest(uniqueSign, subject, oldsubject,keyType).toString();
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTUPDATE");
            headerParams.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(ip, port, CertUrlUtil.JSONMODEL_PATH + "/cert_update_apply_and_down", 1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(requestJson);
            byte[] retJson = NetExecutors.getHttpExecutor()
                    .execute(param);
            outJson = ResponseFactory.getInstance().getBodey(retJson);
            certResponse = JSON.parseObject(outJson, CertResponse.class);
            if (!certResponse.getErrCode().equals("0")) {
                String errordesc;
                // The JSON form removes a repeated code from the message before formatting
                // "[code]message".
                if(certResponse.getMessage().contains(certResponse.getErrCode())){
                    errordesc = certResponse.getMessage().replace(certResponse.getErrCode(), "");
                }else{
                    errordesc = certResponse.getMessage();
                }
                String errorDesc = CommonUtil.buildString("[", certResponse.getErrCode(), "]", errordesc);
                throw new PNXCertException("C0100105", errorDesc);
            }

        }
        return certResponse;

    }

    /**
     * 获取国密密钥对象
     *
     * @param certAila 证书别名
     * @param certPwd  证书密码
     * @return KeyEntry，p12文件不存在时返回null
     * @throws Exception
     */
    public  KeyEntry getSm2KeyEntity(String certAila, String certPwd) throws Exception {
        // Reads only the .p12 form, with the two-argument loader that takes no context or bind.
        // Split files and the handler store are not consulted, so those cases return null.
        String p12filePath = FileUtil.buildFilePathByChdir(certAila, ".p12");
        KeyEntry keyEntry = null;
        if (FileUtil.isFileExist(p12filePath)) {
            keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, p12filePath);
        }
        return keyEntry;
    }

    /**
     * 用已有SM2密钥生成P10请求
     * @param keyEntry sm2证书对象
     * @throws PNXCertException
     */
    private P10RequestData getOldSM2P10(
            String credential,
            Session session,
            KeyEntry keyEntry)
            throws PNXCertException {
        // Builds a request for the existing SM2 key pair. The subject is CN=<credential>,C=CN, the
        // public key comes from the certificate, and the signature from the stored private key.
        P10RequestData p10RequestData = new P10RequestData();
        String subject = createSubject(credential);

        try {

            JKey pub = keyEntry.getCert().getPublicKey();
            JKey prv = keyEntry.getKey();

            PKCS10 pKCS10Parser = new PKCS10(session);
            byte[] p10Request = pKCS10Parser.generateCertificationRequestData_B64(
                    "SM3withSM2Encryption",
                    subject, pub, null, prv
            );

            // CKID is the private key's getKey() bytes turned into a String. Callers pass it on as
            // the ckid for saving.
            p10RequestData.setCKID(new String(prv.getKey()));
            p10RequestData.setP10Request(new String(p10Request));

        } catch (PKIException e) {
            MLog.e("getOldSM2P10", "PKIException", e);
            throw new PNXCertException("C0100107", e);
        }
        return p10RequestData;
    }

    /**
     * 用已有SM2密钥和给定主题生成P10请求
     * @param keyEntry sm2证书对象
     * @throws PNXCertException
     */
    private P10RequestData getOldSM2P10BySubject(
            String subject,
            Session session,
            KeyEntry keyEntry)
            throws PNXCertException {
        // Same as getOldSM2P10, with the subject used as given; PKI errors become C0100107.
        P10RequestData p10RequestData = new P10RequestData();
        try {

            JKey pub = keyEntry.getCert().getPublicKey();
            JKey prv = keyEntry.getKey();

            PKCS10 pKCS10Parser = new PKCS10(session);
            byte[] p10Request = pKCS10Parser.generateCertificationRequestData_B64(
                    "SM3withSM2Encryption",
                    subject, pub, null, prv
            );

            p10RequestData.setCKID(new String(prv.getKey()));
            p10RequestData.setP10Request(new String(p10Request));

        } catch (PKIException e) {
            MLog.e("getOldSM2P10BySubject", "PKIException", e);
            throw new PNXCertException("C0100107", e);
        }
        return p10RequestData;
    }

    /**
     * 按证书类型调用SM2或RSA证书升级
     * @param certAlias           证书别名
     * @param pwd                 证书keyStore密码
     * @throws NetException
     * @throws PNXCertException
     */
    public boolean upgradeAllCertAdpter(String certAlias,
                                        String pwd,
                                        String gatewayIp,
                                        String upgradeType,
                                        int gatewayPort)
            throws PNXCertException, NetException {
        // The type comes from the listed certificate with the same alias. An alias missing from
        // the list gives "" and fails with C0100114 before any network call.
        String certTypes = certType(this.getCertList(), certAlias);
        if (certTypes == null || certTypes.equals("")) {
            throw new PNXCertException("C0100114", "非RSA或SM2证书");
        }
        boolean result = false;
        if (certTypes.equals("SM2")) {
            MLog.i("CertManager", "====>Adpter CALL upgradeSM2Cert ");
            result = upgradeSM2Cert(
                    certAlias,
                    "",
                    pwd,
                    gatewayIp,
                    upgradeType,
                    gatewayPort);
        } else if (certTypes.equals("RSA")) {
            MLog.i("CertManager", "====>Adpter CALL upgradeRSACert ");
            result = upgradeRSACert(
                    certAlias,
                    "'",
                    pwd,
                    gatewayIp,
                    upgradeType,
                    gatewayPort);
        } else {
            throw new PNXCertException("C0100114", "非RSA或SM2证书");
        }
        return result;
    }

    /**
     * 请求获取验证码
     * @throws PNXCertException
     * @throws NetException
     */
    public void sendSmsWithIdentifyCode(
            String mobileNO,
            String clientSign,
            String certMakeType,
            String ip,
            int cert_port,
            String applyObj,
            Map<String, String> androidAttrMap)
            throws PNXCertException, NetException {
        try {
            // Without applyObj the call only asks for a code; with applyObj it submits an
            // application. The two cases use different error codes, C0100118 and C0100127.
            requestIdentifyCodeFromCA(mobileNO, clientSign, certMakeType, ip, cert_port, applyObj, androidAttrMap);
        } catch (PNXCertException e) {
            MLog.e("sendSmsWithIdentifyCode", "request get IdentifyCode PNXCertException", e);
            throw e;
        } catch (Exception e) {
            // Network errors pass through unchanged. Other failures are stored with setErrorCode
            // and wrapped.
            if (e instanceof NetException) {
                throw (NetException) e;
            } else {
                MLog.e("sendSmsWithIdentifyCode", "request get IdentifyCode Exception", e);
                if (TextUtils.isEmpty(applyObj)) {
                    this.setErrorCode("C0100118");
                    throw new PNXCertException("C0100118", e);
                } else {
                    this.setErrorCode("C0100127");
                    throw new PNXCertException("C0100127", e);
                }
            }
        }
    }



    public SelfCert asySelfCertReq(String mobileNo, String clientSign, String certMakeType,String applyObj,Map<String, String> androidAttrMap)
            throws PNXCertException {
        try {
            // Builds the APPLYUSERCERT request without sending it. An empty uniqueSign fails with
            // C0100126, and other failures become C0100127.
            return getselfCertReqXmlByAsy(mobileNo, clientSign, certMakeType,applyObj,androidAttrMap);
        } catch (PNXCertException e) {
            MLog.e("selfCertReqStep1ByAsy", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("selfCertReqStep1ByAsy", "Exception", e);
            throw new PNXCertException("C0100127", e);
        }
    }

    public void asySelfCertParse(SelfCert selfCert) throws PNXCertException{
        // The reply stored by the caller is parsed with the identify-code parser. A missing object
        // or empty reply gives C0100133, and a non-zero code gives C0100127.
        if (selfCert == null || TextUtils.isEmpty(selfCert.getReponse())) {
            MLog.e("asySelfCertParse", "self:" + selfCert);
            throw new PNXCertException("C0100133");
        }
        MLog.i("asySelfCertParse", "self:" + selfCert);
        GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(selfCert.getReponse().getBytes());
        if (!certResponse.getErrorcode().equals("0")) {
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100127", errorDesc);
        }
    }

    /**
     * 请求获取验证码，不带附加属性
     * @throws NetException
     * @throws PNXCertException
     */
    public void sendSmsWithIdentifyCode(
            String mobileNO,
            String clientSign,
            String certMakeType,
            String ip,
            int cert_port,
            String applyObj)
            throws NetException, PNXCertException {
        // Null attributes are passed on to the request builder.
        sendSmsWithIdentifyCode(mobileNO,clientSign,certMakeType,ip,cert_port,applyObj,null);
    }

    public void sendSmsWithIdentifyCode(
            String mobileNO,
            String clientSign,
            String certMakeType,
            String ip,
            int cert_port)
            throws NetException, PNXCertException {
        sendSmsWithIdentifyCode(mobileNO, clientSign, certMakeType, ip, cert_port, null,null);
    }

    public void getSmsAuthorizeCode( String mobileNO,
            String clientSign,
            String certMakeType,
            String ip,
            int gatewayPorrt,
            String applyObj)
            throws PNXCertException, NetException {

        try {
            // Network and certificate errors pass through; anything else becomes C0100118.
            getSmsAuthorizeCodeDeal(mobileNO,clientSign,certMakeType,ip,gatewayPorrt,applyObj);
        } catch (NetException e){
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode NetException", e);
            throw e;
        } catch (PNXCertException e) {
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getSmsAuthorizeCode", "request getSmsAuthorizeCode Exception", e);
            throw new PNXCertException("C0100118",e);
        }
    }

    public SelfCert asyGetSmsCode(String mobileNO,String clientSign,String certMakeType,String applyObj)
            throws PNXCertException {
        try {
            return asyGetSmsCodeXml(mobileNO,clientSign,certMakeType,applyObj);
        } catch (PNXCertException e) {
            MLog.e("asyGetSmsCode", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("asyGetSmsCode", "Exception", e);
            throw new PNXCertException("C0100118",e);
        }
    }

    public void asyParseSmsCode(SelfCert selfCert) throws PNXCertException{
        // Both the request and the reply must be present; either one missing gives C0100126. A
        // non-zero code maps to C0100118.
        if (selfCert == null || TextUtils.isEmpty(selfCert.getRequest())
                || TextUtils.isEmpty(selfCert.getReponse())) {
            MLog.e("asyParseSmsCode", "self:" + selfCert);
            throw new PNXCertException("C0100126");
        }
        MLog.i("asyParseSmsCode", "self:" + selfCert);
        GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(selfCert.getReponse().getBytes());
        if (!certResponse.getErrorcode().equals("0")) {
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100118", errorDesc);
        }
    }

    private String certType(List<CertEntry> certList, String ailas) {
        // Returns "" when the list is empty or has no entry with this alias. ailas must not be
        // null, because equals is called on it.
        if (certList == null || certList.size() == 0) {
            return "";
        }
        for (CertEntry cert : certList) {
            if (ailas.equals(cert.getAilas())) {
                return cert.getKeyType();
            }
        }
        return "";
    }

    /**
     * 向服务器请求短信验证码，带设备标识时提交证书申请
     *
     * @param mobileNO      手机信息
     */
    private void requestIdentifyCodeFromCA(
            String mobileNO,
            String clientSign,
            String certMakeType,
            String ip,
            int cert_port,
            String applyObj,
            Map<String, String> androidAttrMap)
            throws PNXCertException, NetException {

        // An empty clientSign is rejected with C0100126 before any request is built.
        if (TextUtils.isEmpty(clientSign)) {
            throw new PNXCertException("C0100126");
        }

        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String errorCode;
            // The error code depends only on applyObj: empty means a code request (C0100118),
            // otherwise an application (C0100127).
            if(TextUtils.isEmpty(applyObj)){
                errorCode = "C0100118";
            }else{
                errorCode = "C0100127";
            }
            String request = MessageAssembly.appendgetIdentifyCodeRequest(
                    mobileNO,
                    clientSign,
                    certMakeType,
                    applyObj,
                    androidAttrMap).toString();
            MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + request);

            Map<String, String> headerParams = new HashMap<String, String>();
            if(TextUtils.isEmpty(applyObj)){
                headerParams.put("Service-Type", "ACHIEVEIDENTIFIER");
            }else{
                headerParams.put("Service-Type", "APPLYUSERCERT");
            }
            // The MessageAssembly form sends both kinds to the CERTMAKEBYIDENTIFIER service; only
            // the Service-Type header tells them apart.
            ConnectParam param = new ConnectParam(ip, cert_port, "CERTMAKEBYIDENTIFIER", 1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(request);
            byte[] retxml = NetExecutors.getHttpExecutor()
                    .execute(param);

            GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
            if (!certResponse.getErrorcode().equals("0")) {
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
                throw new PNXCertException(errorCode, errorDesc);
            }
        } else {
            String errorCode;
            if(TextUtils.isEmpty(applyObj)){
                errorCode = "C0100118";
            }else{
                errorCode = "C0100127";
            }

            String applyObject = "";

            MLog.i("requestIdentifyCodeFromCA", "getIdentifyCodeRequest INPARAM : " + applyObject);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Content-Type", "application/json");
            ConnectParam param;
            String requestJson;
            // The JSON form chooses endpoint and body by applyObj: "/archive_identifier" with a
            // code request, or "/cert_apply" with an application that also carries mobileNO.
            if(TextUtils.isEmpty(applyObj)){
                param = new ConnectParam(ip, cert_port, CertUrlUtil.JSONMODEL_PATH + "/archive_identifier", 1);
                headerParams.put("Service-Type", "ACHIEVEIDENTIFIER");
                requestJson = MakeRequest.makeSmsCodeRequest(certMakeType,clientSign,androidAttrMap).toString();
            }else{
                param = new ConnectParam(ip, cert_port, CertUrlUtil.JSONMODEL_PATH + "/cert_apply", 1);
                headerParams.put("Service-Type", "APPLYUSERCERT");
                requestJson = MakeRequest.makeCertApply(certMakeType,mobileNO, clientSign, applyObj,androidAttrMap).toString();
            }
            param.setHeaderParams(headerParams);
            param.setBodyParams(requestJson);
            byte[] retJson = NetExecutors.getHttpExecutor()
                    .execute(param);
            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            ApplyResult responseResult = JSON.parseObject(outJson, ApplyResult.class);
            if (!responseResult.getErrCode().equals("0")) {
                String errordesc;
                // The code is removed from the message if repeated, then formatted as
                // "[code]message".
                if(responseResult.getMessage().contains(responseResult.getErrCode())){
                    errordesc = responseResult.getMessage().replace(responseResult.getErrCode(), "");
                }else{
                    errordesc = responseResult.getMessage();
                }
                String errorDesc = CommonUtil.buildString("[", responseResult.getErrCode(), "]", errordesc);
                throw new PNXCertException(errorCode, errorDesc);
            }
        }
    }

    /*
     * 证书管理实现类
     *
     */
	/** 当前证书处理器 */

	/**
	 * 功能描述:获取 MCS申请单证书设置报文
	 * 
	 * @param phoneNo
	 *            手机号码
	 * @param uniqueSign
	 *            唯一标识
	 * @param certType
	 *            请求证书类型
	 * @param deviceId
	 *            设备标识
	 * @param androidAttrMap
	 *            附加属性
	 * @return SelfCert 访问对象
	 * @throws Exception
	 */
	private SelfCert getselfCertReqXmlByAsy(String phoneNo,
			String uniqueSign, String certType, String deviceId,
			Map<String, String> androidAttrMap) throws Exception {
		if (TextUtils.isEmpty(uniqueSign)) {// 唯一标识不能为空
			MLog.e("getselfCertReqXmlByAsy",
					CertExceptionCodeDec.getDec("C0100126"));
			throw new PNXCertException("C0100126");
		}
		// The same builder as the synchronous identify-code request; deviceId fills the position
		// where that call passes applyObj.
		String xml = MessageAssembly.appendgetIdentifyCodeRequest(phoneNo, uniqueSign,
				certType, deviceId, androidAttrMap).toString();
		// No network call: the SelfCert carries service APPLYUSERCERT, the matching header and the
		// body.
		SelfCert self = new SelfCert("APPLYUSERCERT");
		self.setHeaderByKey("Service-Type", "APPLYUSERCERT");
		self.setRequest(xml);
		MLog.i("getselfCertReqXmlByAsy", "getselfCertReqXmlByAsy INPARAM : "
				+ self);
		return self;
	}
	/**
	 * 功能描述:获取短信验证码 同步执行
	 * 
	 * @param phoneNo
	 *            手机号码
	 * @param uniqueSign
	 *            唯一标识
	 */
	private void getSmsAuthorizeCodeDeal(String phoneNo, String uniqueSign,
			String certType, String mcsIp, int mcsPort, String deviceId)
			throws PNXCertException, NetException {
		if (TextUtils.isEmpty(uniqueSign)) {// 唯一标识不能为空
			throw new PNXCertException("C0100126");
		}
		String messageCode = "C0100118";
		// Uses the SMS authorization builder, not the identify-code builder. It sends to the
		// CERTMAKEBYIDENTIFIER service with Service-Type ACHIEVEIDENTIFIER, in the MessageAssembly
		// form only.
		String xml = MessageAssembly.appendgetSmsAuthizeCodeRequest(phoneNo,
				uniqueSign, certType, deviceId).toString();
		MLog.i("getSmsAuthorizeCodeDeal", "getSmsAuthorizeCode INPARAM : "
				+ xml);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "ACHIEVEIDENTIFIER");
		ConnectParam param = new ConnectParam(mcsIp, mcsPort,
				"CERTMAKEBYIDENTIFIER", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(xml);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		GetIdentifyCodeResponse certResponse = GwReponseParse
				.parserMCSIdentifyCodeResponse(retxml);
		if (!certResponse.getErrorcode().equals("0")) {
			String errorDesc = CommonUtil.buildString(
					certResponse.getErrorcode(), "[",
					certResponse.getErrormsg(), "]");
			throw new PNXCertException(messageCode, errorDesc);
		}
	}
	/**
	 * 功能描述:获取 获取短信验证码 MCS接口报文
	 * 
	 * @param phoneNo
	 *            手机号码
	 * @param uniqueSign
	 *            唯一标识
	 * @param certType
	 *            请求证书类型
	 * @param deviceId
	 *            设备标识
	 * @return SelfCert 访问对象
	 * @throws PNXCertException
	 */
	private SelfCert asyGetSmsCodeXml(String phoneNo, String uniqueSign,
			String certType, String deviceId) throws PNXCertException {
		if (TextUtils.isEmpty(uniqueSign)) {// 唯一标识不能为空
			throw new PNXCertException("C0100126");
		}
		String xml = MessageAssembly.appendgetSmsAuthizeCodeRequest(phoneNo,
				uniqueSign, certType, deviceId).toString();
		MLog.i("asyGetSmsCodeXml", "asyGetSmsCodeXml INPARAM : " + xml);
		// Service name CERTMAKEBYIDENTIFIER with header ACHIEVEIDENTIFIER, the same pair the
		// synchronous variant sends; nothing is sent here.
		SelfCert self = new SelfCert("CERTMAKEBYIDENTIFIER");
		self.setHeaderByKey("Service-Type", "ACHIEVEIDENTIFIER");
		self.setRequest(xml);
		return self;
	}

	/**
	 * 导出SM2 P12格式证书
	 * 
	 * @param alias
	 *            证书别名
	 * @param filePath
	 *            导出文件路径
	 * @param pwd
	 *            证书密码
	 * @return 是否导出成功
	 * 
	 */
	public boolean exportSm2P12File(String alias, String filePath, String pwd)
			throws PNXCertException {
		reset();
		try {
			// The entry may come from SM2 files or the handler store. It is re-encoded in the SM2
			// file format under the same password and written to filePath, replacing any existing
			// file.
			KeyEntry keyEntry = queryKeyEntry(alias, pwd);
			byte[] sm = SMFileTool.genSM2FileFromJIT(pwd, keyEntry.getCert(),
					keyEntry.getKey());
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(sm);
			fos.close();
			return true;
		} catch (PNXCertException e) {
			MLog.e("exportSm2P12File", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportSm2P12File", CommonUtil.buildString(
					"create pfx cert file exception[",
					"C0100106", "]"), e);
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 导出SM2 P12证书数据 不导出文件
	 * 
	 * @param alias
	 *            证书别名
	 * @param pwd
	 *            密码
	 * @return 证书数据
	 * @throws PNXCertException
	 */
	protected byte[] exportSm2P12Byte(String alias, String pwd)
			throws PNXCertException {
		reset();
		try {
			// Same encoding as exportSm2P12File, but the bytes are returned instead of written.
			KeyEntry keyEntry = queryKeyEntry(alias, pwd);
			byte[] sm = SMFileTool.genSM2FileFromJIT(pwd, keyEntry.getCert(),
					keyEntry.getKey());
			return sm;
		} catch (PNXCertException e) {
			MLog.e("exportSm2P12Byte", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportSm2P12Byte", CommonUtil.buildString(
					"create pfx cert file exception[",
					"C0100106", "]"), e);
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 导出SM2证书数据
	 * 
	 * @param alias
	 *            证书别名
	 * @param pwd
	 *            密码
	 * @return 证书数据及证书后缀 sm2或者doublesm2
	 * @throws PNXCertException
	 */
	public CertExportEntry exportsm2CertData(String alias, String pwd)
			throws PNXCertException {
		reset();
		CertExportEntry certEntry = new CertExportEntry();
		try {
			// Four storage cases are checked in order: dual SM2 .p12 files, signing plus
			// encryption split files, no split files, and finally a single split-file certificate.
			if (CertFileUtil.isSm2DoubleCert(alias)) {
				// 双证文件申请
				String p12 = String.format("%s%s", alias, ".sm2");
				// Zip entry names: for alias "abc", "abc.sm2" holds the signing file and
				// "abc_dle.sm2" the encryption file.
				String doublep12 = String.format("%s%s%s", alias, "_dle",
						".sm2");
				// 签名证书
				KeyEntry keyEntry = queryKeyEntry(alias, pwd);
				byte[] signSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());
				// 加密证书,先解密获取密钥对再转换
				String encp12filePath = FileUtil.buildFilePathByChdir(alias,
						".doublep12");
				// The encryption key is read from the .doublep12 file with the same password as
				// the signing key.
				keyEntry = CertFileUtil.loadSM2KeyEntry(pwd, encp12filePath,
						context, bind);
				byte[] envSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());

				// Both files are packed in memory. The zip must be closed before toByteArray so
				// its trailing directory is included.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(bos);
				zipOut.putNextEntry(new ZipEntry(p12));
				zipOut.write(signSm);
				zipOut.putNextEntry(new ZipEntry(doublep12));
				zipOut.write(envSm);
				zipOut.close();
				certEntry.setData(bos.toByteArray());
				bos.close();
				certEntry.setSuffix("doublesm2");
				return certEntry;
			}

			// 是否存在签名和加密的碎片化sm2证书文件
			if (CertFileUtil.isSm2AllSplitFileExists(alias)) {
				// 碎片化数字证书文件申请
				String p12 = String.format("%s%s", alias, ".sm2");
				// Split storage is packed under the same entry names; the encryption part is
				// loaded with the ".doublejit" suffix.
				String doublep12 = String.format("%s%s%s", alias, "_dle",
						".sm2");
				// 签名证书
				KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(alias, pwd,
						context, bind);
				byte[] signSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());

				// 加密证书
				keyEntry = CertFileUtil.loadSM2SplitFile(
						alias, pwd, context, bind, ".doublejit");
				byte[] envSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(bos);
				zipOut.putNextEntry(new ZipEntry(p12));
				zipOut.write(signSm);
				zipOut.putNextEntry(new ZipEntry(doublep12));
				zipOut.write(envSm);
				zipOut.close();
				certEntry.setData(bos.toByteArray());
				bos.close();
				certEntry.setSuffix("doublesm2");
				return certEntry;
			}
			// Without split files, the single export goes through exportSm2P12Byte, which reads
			// the entry via queryKeyEntry.
			if (!CertFileUtil.isSm2SplitFileExists(alias)) {
				// 单证文件申请以及导入
				byte[] sm = exportSm2P12Byte(alias, pwd);
				certEntry.setData(sm);
				certEntry.setSuffix("sm2");
				return certEntry;
			}
			// 碎片化明文单证文件申请
			try {
				// 证书密钥对解析
				KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(alias, pwd,
						context, bind);
				// A single split-file certificate is loaded and re-encoded in the SM2 file format
				// under the same password.
				byte[] sm = SMFileTool.genSM2FileFromJIT(pwd, keyEntry.getCert(),
						keyEntry.getKey());
				certEntry.setData(sm);
				certEntry.setSuffix("sm2");
				return certEntry;
			} catch (PNXCertException e) {
				setErrorCode(e.getErrorCode());
				MLog.e("exportsm2CertData", CommonUtil.buildString(
						"create pfx cert file PNXCertException[",
						"C0100106", "]"), e);
				throw e;
			} catch (Exception e) {
				setErrorCode("C0100106");
				MLog.e("exportsm2CertData", CommonUtil.buildString(
						"create pfx cert file exception[",
						"C0100106", "]"), e);
				throw new PNXCertException("C0100106", e);
			}
		} catch (PNXCertException e) {
			MLog.e("exportsm2CertData", "PNXCertException", e);
			setErrorCode(e.getErrorCode());
			throw e;
		} catch (Exception e) {
			setErrorCode("C0100106");
			MLog.e("exportsm2CertData", CommonUtil.buildString(
					"create pfx cert file exception[",
					"C0100106", "]"), e);
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 导出pfx证书
	 * 
	 * @param alias
	 *            证书别名
	 * @param pwd
	 *            密码
	 * @return 证书数据及证书后缀 pfx或者doublepfx
	 * @throws PNXCertException
	 */
	public CertExportEntry exportRsaCertData(String alias, String pwd)
			throws PNXCertException {
		reset();
		CertExportEntry certEntry = new CertExportEntry();
		KeyEntry doublekeyEntry = null;
		try {
			// 双证解析失败不影响单证导出
			try {
				// 是否存在双证
				doublekeyEntry = queryKeyEntry(alias + "_dle",
						pwd);
			} catch (Exception e) {
				// A missing or unreadable "<alias>_dle" entry only disables dual export.
				MLog.e("exportRsaCertData", "exportRsaCertData queryKeyEntry", e);
			}
			// The signing entry is required; a null result fails with C0100106.
			KeyEntry singleKeyEntry = queryKeyEntry(alias, pwd);
			if (singleKeyEntry == null) {
				throw new PNXCertException("C0100106", "单证解析失败");
			}
			PKCS12 pkcs12 = new PKCS12();
			if (doublekeyEntry != null && singleKeyEntry != null) {
				// 双证存在 签名和加密pfx打包导出
				String pfx = String.format("%s%s",alias,".pfx");  
				// Example with alias "abc": the dual export is a zip holding "abc.pfx" and
				// "abc.doublepfx", with suffix "doublepfx". A single export returns raw PKCS#12
				// bytes with suffix "pfx".
				String doublepfx = String.format("%s%s",alias,".doublepfx"); 
				byte[] signSm = pkcs12.generatePfxData(singleKeyEntry.getKey(), singleKeyEntry.getCert(), pwd.toCharArray());
				byte[] envSm = pkcs12.generatePfxData(doublekeyEntry.getKey(), doublekeyEntry.getCert(), pwd.toCharArray());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(bos);
				zipOut.putNextEntry(new ZipEntry(pfx));
				zipOut.write(signSm);
				zipOut.putNextEntry(new ZipEntry(doublepfx));
				zipOut.write(envSm);
				zipOut.close();
				certEntry.setData(bos.toByteArray());
				bos.close();
				certEntry.setSuffix("doublepfx");
			}else{
				byte[] sm = pkcs12.generatePfxData(singleKeyEntry.getKey(), singleKeyEntry.getCert(), pwd.toCharArray());
				certEntry.setData(sm);
				certEntry.setSuffix("pfx");
			}
			return certEntry;
		} catch (Exception e) {
			MLog.e("exportRsaCertData", "Exception", e);
			setErrorCode("C0100106");
			throw new PNXCertException("C0100106", e);
		}
	}

	/**
	 * 按照双rsa证书文件导入证书
	 * 
	 * @param rsaZip
	 *            rsa签名证书文件
	 * @param doublersaZip
	 *            rsa加密证书文件
	 * @param zipFile
	 *            压缩包文件
	 * @throws Exception
	 */
	private void importRsaDoubleCertByZip(ZipEntry rsaZip,
			ZipEntry doublersaZip, ZipFile zipFile, String pfxPassword,
			String newPwd) throws Exception {
		InputStream signinput = null;
		InputStream encinput = null;
		// 签名文件和加密文件 文件密码相同
		signinput = zipFile.getInputStream(rsaZip);
		encinput = zipFile.getInputStream(doublersaZip);
		importDoubleP12(signinput, encinput, pfxPassword, newPwd);
		signinput.close();
		encinput.close();
	}

	/**
	 * 按照双sm2证书文件导入证书
	 * 
	 * @param sm2Zip
	 *            sm2签名证书文件
	 * @param doublesm2Zip
	 *            sm2加密证书文件
	 * @param zipFile
	 *            压缩包文件
	 * @throws Exception
	 */
	private void importSm2DoubleCertByZip(ZipEntry sm2Zip,
			ZipEntry doublesm2Zip, ZipFile zipFile, String pfxPassword,
			String newPwd) throws Exception {
		InputStream input = null;
		if (sm2Zip != null) {
			// 签名证书
			input = zipFile.getInputStream(sm2Zip);
			setSm2P12(input, pfxPassword, newPwd, 1, null);
			input.close();
		}
		if (doublesm2Zip != null) {
			// 用最近解析的证书公钥取别名，作为加密证书别名
			X509Cert cert = SMFileTool.getCert();
			String envalias = getAlias(cert.getPublicKey());
			input = zipFile.getInputStream(doublesm2Zip);
			setSm2P12(input, pfxPassword, newPwd, 2, envalias);
		}
	}

	/**
	 * 
	 * 功能描述:SM2导入 用于明文文件导入
	 * 
	 * @param input
	 * @param pfxPassword
	 * @param newPwd
	 * @param useage
	 *            1:签名文件 2:加密文件
	 * @param envalias
	 *            加密证书别名
	 * @throws Exception
	 */
	private void setSm2P12(InputStream input, String pfxPassword,
			String newPwd, int useage, String envalias) throws Exception {
		SMFileTool.parseSMFile(input, pfxPassword);
		X509Cert cert = SMFileTool.getCert();
		String alias = "";
		if (envalias != null && !envalias.isEmpty()) {
			alias = envalias;
		} else {
			alias = getAlias(cert.getPublicKey());
		}
		importSm2P12(useage, alias, newPwd);
	}

	/**
	 * 导入sm2文件
	 * 
	 * @param useage
	 *            1表示签名证书 2表示加密证书
	 * @param alias
	 *            sm2证书文件别名
	 * @param newPwd
	 * @throws PNXCertException
	 */
	private void importSm2P12(int useage, String alias, String newPwd)
			throws PNXCertException {
		String certSuffix = "";
		if ("1".equals(bind)) {
			try {
				// 绑定模式下对新密码进行加密后再保存
				newPwd = CommonUtil.genPassWord(context, newPwd, bind);
			} catch (PNXClientException e) {
				MLog.e("importSm2P12", "PNXClientException", e);
				throw new PNXCertException("C0100137");
			}
		}
		try {
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			CertFileUtil.recordCertAlias(alias, "SM2");
			String filename = FileUtil.convertBase64Biagonal(alias);
			String p12Suffix = "";
			if (useage == 1) {
				p12Suffix = ".jit";
				certSuffix = ".cer";
			} else if (useage == 2) {
				p12Suffix = ".doublejit";
				certSuffix = ".doublecer";
			}
			String p12_filePath = FileUtil.buildFilePathByChdir(filename,
					p12Suffix);
			String cer_filePath = FileUtil.buildFilePathByChdir(filename,
					certSuffix);
			generateSmFile(priKey, cert, newPwd, p12_filePath);
			generateCertFile(cer_filePath, cert.getEncoded());
		} catch (Exception e) {
			setErrorCode("C0100111");
			MLog.e("importSm2P12", CommonUtil.buildString(
					"import P12 exception[", "C0100111",
					"]"), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * 
	 * 功能描述:SM2导入 用于明文文件导入
	 * 
	 * @param input
	 * @param pfxPassword
	 * @param newPwd
	 * @param useage
	 *            1:签名文件 2:加密文件
	 * @param envalias
	 *            加密证书别名
	 * @throws PNXCertException
	 */
	private void importSm2P12(InputStream input, String pfxPassword,
			String newPwd, int useage, String envalias)
			throws PNXCertException {
		try {
			if ("1".equals(bind)) {
				// 绑定模式下对新密码进行加密后再保存
				newPwd = CommonUtil.genPassWord(context, newPwd, bind);
			}
			SMFileTool.parseSMFile(input, pfxPassword);
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			String certSuffix = "";
			String alias = "";
			if (envalias == null || envalias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = envalias;
			}
			String filename = FileUtil.convertBase64Biagonal(alias);
			String p12Suffix = "";
			if (useage == 1) {
				p12Suffix = ".p12";
				certSuffix = ".cer";
			} else if (useage == 2) {
				p12Suffix = ".doublep12";
				certSuffix = ".doublecer";
			}
			String p12_filePath = FileUtil.buildFilePathByChdir(filename,
					p12Suffix);
			String cer_filePath = FileUtil.buildFilePathByChdir(filename,
					certSuffix);
			generateSmFile(priKey, cert, newPwd, p12_filePath);
			generateCertFile(cer_filePath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * 
	 * 功能描述:SM2导入
	 * 
	 * @param filePath
	 * @param pfxPassword
	 * @param newPwd
	 * @param useage
	 *            1:签名文件 2:加密文件
	 * @param envalias
	 *            加密证书别名
	 * @throws PNXCertException
	 */
	private void importSm2P12(String filePath, String pfxPassword,
			String newPwd, int useage, String envalias)
			throws PNXCertException {
		try {
			// The bind mode "1" passes newPwd through CommonUtil.genPassWord before the files are
			// written.
			if ("1".equals(bind)) {
				// 绑定模式下对新密码进行加密后再保存
				newPwd = CommonUtil.genPassWord(context, newPwd, bind);
			}
			// The file is parsed with pfxPassword, and SMFileTool then holds the private key and
			// certificate that are read next.
			SMFileTool.parseSMFile(filePath, pfxPassword);
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			String certSuffix = "";
			String alias = "";
			// Without envalias, the alias is the public-key digest. Usage 1 writes .jit and .cer,
			// usage 2 writes .doublejit and .doublecer, and any other usage leaves both suffixes
			// empty.
			if (envalias == null || envalias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = envalias;
			}
			// The alias is recorded as SM2 before the files are written.
			CertFileUtil.recordCertAlias(alias, "SM2");
			String filename = FileUtil.convertBase64Biagonal(alias);
			String p12Suffix = "";
			if (useage == 1) {
				p12Suffix = ".jit";
				certSuffix = ".cer";
			} else if (useage == 2) {
				p12Suffix = ".doublejit";
				certSuffix = ".doublecer";
			}
			String p12_filePath = FileUtil.buildFilePathByChdir(filename,
					p12Suffix);
			String cer_filePath = FileUtil.buildFilePathByChdir(filename,
					certSuffix);
			generateSmFile(priKey, cert, newPwd, p12_filePath);
			generateCertFile(cer_filePath, cert.getEncoded());
		} catch (Exception e) {
			MLog.e("importSm2P12", "Exception", e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * @function:导入sm2证书文件
	 * @param filePath
	 *            证书文件路径
	 * @param pfxPassword
	 *            证书密码
	 * @param newPwd
	 *            新密码 即应用级密码
	 * @throws PNXCertException
	 */
	protected void importSm2P12(String filePath, String pfxPassword,
			String newPwd) throws PNXCertException {
		// Imports a signing SM2 file under the alias derived from its public key.
		importSm2P12(filePath, pfxPassword, newPwd, 1, null);
	}

	/**
	 * @function:验证证书密码
	 * @param alias
	 *            证书别名
	 * @param pwd
	 * @return 密码是否正确
	 * @throws PNXCertException
	 */
	public boolean verifyPwd(String alias, String pwd) throws PNXCertException {
		// For a hard handler, setting the password is the whole check: the method returns true
		// unless the handler rejects it.
		if (certHandler instanceof HardHandler) {
			try {
				certHandler.setPrivateKeyPassWord(pwd);
			} catch (PNXClientException e) {
				MLog.e("verifyPwd", "PNXCertException", e);
				throw new PNXCertException(e.getErrorCode(), e.getErrorDesc(), e);
			}
			return true;
		}
		String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
		KeyEntry keyEntry = null;
		try {
			// Soft storage is tried in the order .p12, split files, handler store. Any exception
			// gives false instead of being thrown.
			if (FileUtil.isFileExist(p12filePath)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(pwd, p12filePath,
						context, bind);
			} else if (CertFileUtil.isSm2SplitFileExists(alias)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(alias, pwd, context,
						bind);
			} else {
				keyEntry = certHandler.getKeyEntry(alias, pwd);
			}
		}catch (PNXCertException e) {
			MLog.e("verifyPwd", "certManger verifyPwd", e);
			return false;
		} catch (Exception e) {
			MLog.e("verifyPwd", "certManger verifyPwd", e);
			return false;
		}
		if (keyEntry != null) {
			return true;
		}
		return false;
	}

	/**
	 * 获取P10私钥请求包，支持RSA和SM2
	 * 
	 * @param subject
	 *            主题
	 * @param pwd
	 *            密码
	 * @param keySize
	 *            密钥长度
	 * @param certType
	 *            证书类型
	 * @return 成功：返回的数据字符串
	 * @throws PNXCertException
	 *             如果证书请求失败返回
	 */
	public String requestP10WitchCredential(String subject,
			String pwd, int keySize, String certType) throws PNXCertException {
		// RSA证书请求
		if ("RSA".equals(certType)) {
			// Only "RSA" and "SM2" are accepted; any other type fails with C0100114.
			return getRsaP10WitchCredential(subject, pwd, keySize);
		}
		if ("SM2".equals(certType)) {
			return getSM2P10WitchCredential(subject, pwd);
		}
		throw new PNXCertException("C0100114");
	}

    // this is for hardware SE

    protected String getSM2P10WitchCredential(String credential, String pwd) throws PNXCertException {
        reset();
        // ckID is cleared first, so a failed call leaves it empty instead of holding an earlier
        // identifier.
        this.ckID = "";
        // certSize 0 is passed as the key size of the SM2 request.
        int certSize = 0;
        P10RequestData p10Data = null;
        String alias = null;
        String p10 = null;
        boolean flag = false;

        try {
            p10Data = genSM2P10(credential, certSize, pwd);
            p10 = p10Data.getP10Request();
            alias = genP10Alias(p10);
            MLog.i("getSM2P10WitchCredential p10alias before",alias);
            // A hard handler reports the CKID as the identifier. Otherwise the digest alias has
            // '/' replaced by '-', so "ab/cd=" becomes "ab-cd=". The result is what getCKID
            // returns.
            if (this.certHandler instanceof HardHandler) {
                alias = p10Data.getCKID();
                MLog.i("getSM2P10WitchCredential p10alias after",alias);
            } else {
                alias = alias.replaceAll("/", "-"); // no need to replace for
                // HardHandler ckid
                MLog.i("getSM2P10WitchCredential p10alias after",alias);
            }
            this.ckID = alias;
            flag = true;
        } catch (PNXCertException e) {
            MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 PNXCertException", e);
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (Exception e) {
            MLog.e("getSM2P10WitchCredential", "getSM2P10WitchCredential SM2 p10 Exception", e);
            this.setErrorCode("C0100108");
            throw new PNXCertException("C0100108", e);
        } finally {
            // On failure the hard key and this alias's temporary files are removed. On success
            // every other pending temporary file set is removed, keeping only this request's.
            if (!flag) {
                if (this.certHandler instanceof HardHandler && null != p10Data
                        && !TextUtils.isEmpty(alias)) {
                    deleteExistCert(alias);
                }
                if (!TextUtils.isEmpty(alias)) {
                    this.delTmpFile(alias);
                }

            } else {
                if (!TextUtils.isEmpty(alias)) {
                    this.delAllTmpFile(alias);
                }
            }
        }
        return p10;
    }
	
	/**
     * 获取CKID
     * @return
     */
    public String getCKID() {
		// Identifier from the last successful getSM2P10WitchCredential, or "" when there has been
		// none.
		return ckID;
	}
    
    /**
     * 获取RSA的CKID
     * @return
     */
	public String getRsaCKID() {
		// Identifier from the last successful getRsaP10WitchCredential, or "" when there has been
		// none.
		return rsaCkID;
	}

    private void delAllTmpFile(String alias) {
        String filesuffix;
        // Temporary public files end in ".hardpub" for hard handlers and ".softpub" otherwise. The
        // names with that suffix are listed from the cache directory.
        if (this.certHandler instanceof HardHandler) {
            filesuffix = ".hardpub";
        } else {
            filesuffix = ".softpub";
        }
        String[] alisNameArry = FileUtil.findFileName(PNXConfigConstant.CACHEDIR,filesuffix);
        for (String aliasname : alisNameArry) {
            // Every pending file set except alias's is deleted. For a hard handler, the key is
            // also deleted when no listed certificate uses that name, so keys from earlier
            // unfinished requests do not remain.
            if (!alias.equals(aliasname)) {
                this.delTmpFile(aliasname);
                if (this.certHandler instanceof HardHandler) {
                    try {
                        if (!hasKeyCertByAlias(aliasname)) {
                            deleteExistCert(aliasname);
                        }
                    } catch (Exception e) {
                        MLog.e("delAllTmpFile", "Exception", e);
                    }
                }
            }
        }
    }

	protected String getRsaP10WitchCredential(String credential, String pwd,
                                              int keySize) throws PNXCertException {
        reset();
        String p10_str = null;
        // rsaCkID is cleared first and set only after the request and the alias exist.
        this.rsaCkID = "";
        boolean flag = false;
        P10RequestData p10req = null;
        String alias = null;

        try {

            MLog.i("getRsaP10WitchCredential CertSize", "keySize:" + keySize);

            p10req = genRSAP10(credential, keySize, pwd);
            p10_str = p10req.getP10Request();

            alias = genP10Alias(p10_str);
            MLog.e("getRsaP10WitchCredential p10alias before",alias);
            // Same identifier rules as the SM2 variant: the CKID for hard handlers, and the digest
            // alias with '/' replaced otherwise.
            if (this.certHandler instanceof HardHandler) {
                alias = p10req.getCKID();
                MLog.i("getRsaP10WitchCredential p10alias after",alias);
            } else {
                alias = alias.replaceAll("/", "-");// no need to replace for
                // HardHandler ckid
                MLog.i("getRsaP10WitchCredential p10alias after",alias);
            }
            this.rsaCkID = alias;

            flag = true;

        } catch (PNXCertException e) {
            MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA p10 PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("getRsaP10WitchCredential", "getRsaP10WitchCredential RSA cert p10 Exception", e);
            throw new PNXCertException("C0100108", e);
        } finally {
            // Same cleanup as getSM2P10WitchCredential: on failure this request's files and hard
            // key go, on success all other pending sets go.
            if (!flag) {
                if (this.certHandler instanceof HardHandler && null != p10req
                        && !TextUtils.isEmpty(alias)) {
                    deleteExistCert(alias);
                }
                if (!TextUtils.isEmpty(alias)) {
                    this.delTmpFile(alias);
                }

            } else {
                if (!TextUtils.isEmpty(alias)) {
                    this.delAllTmpFile(alias);
                }
            }
        }
        return p10_str;
    }

    private void delTmpFile(String alias) {
        // Hard handlers keep only a public file; other handlers also keep a private file, and both
        // are removed.
        if (this.certHandler instanceof HardHandler) {
            String pubfilePath = FileUtil.buildFilePathByChdir(alias,".hardpub");
            FileUtil.deleteFile(pubfilePath);
        } else {
            String pubfilePath = FileUtil.buildFilePathByChdir(alias,".softpub");
            FileUtil.deleteFile(pubfilePath);
            String prifilePath = FileUtil.buildFilePathByChdir(alias,".softpri");
            FileUtil.deleteFile(prifilePath);
        }

    }

    /**
     * check cache key and cert sync
     * @param alias
     * @return
     */
	private boolean hasKeyCertByAlias(String alias) {
		List<CertEntry> certList;
		try {

			// Uses the full certificate list and trims the listed aliases before comparing. Any
			// listing failure is logged and reported as false.
			certList = getCertList();
			for (int i = 0; i < certList.size(); i++) {
				CertEntry cert = certList.get(i);
				if (alias.equals(cert.getAilas().trim())) {  // because with space behind alias
					System.out.println("alias:" + alias
							+ " ismatch success in key exists ");
					return true;
				}
			}

		} catch (PNXCertException e) {
			MLog.e("hasKeyCertByAlias", "PNXClientException", e);
		}
		return false;
	}

	public CertResponse getCertResponse(String credential, String p10,
                                        String gatewayIp, int gatewayPort, int certType) throws Exception {
        reset();
        CertResponse certRep;
        // certType 0 sends no envelope request (envP10 null); any other value sends p10 in both
        // fields. No attributes are sent, and errors are stored with setErrorCode before
        // re-throwing.
        if (certType == 0) {
            try {
                // 请求CA服务器获取证书数据
                certRep = requestCertsFromCA(credential, p10, null, gatewayIp, gatewayPort, null);
                return certRep;
            } catch (PNXCertException e) {
                MLog.e("getCertResponse", "request RSA cert error", e);
                this.setErrorCode(e.getErrorCode());
                throw e;
            }
        }
        try {
            // 请求CA服务器获取证书数据
            certRep = requestCertsFromCA(credential, p10, p10, gatewayIp, gatewayPort, null);
            return certRep;
        } catch (PNXCertException e) {
            MLog.e("getCertResponse", "request RSA cert error", e);
            this.setErrorCode(e.getErrorCode());
            throw e;
        }
    }

    /**
     * 使用P7b导入证书
     * @param certType 证书类型（RSA/SM2）
     * @param pwd 证书密码
     * @param p7b     单证：P7b
     * @param doublep7b   双证：P7b/编码证书
     * @param doubleEncryptedPrivateKey  双证：加密密钥
     * @param sessionKeyAlg        双证：会话密钥算法
     * @param doubleEncryptedSessionKey  双证：加密后的会话密钥
     * @return
     * @throws PNXCertException
     */
    public boolean importCertWithP7b(String certType, String pwd, String p7b, String doublep7b, String doubleEncryptedPrivateKey, String sessionKeyAlg, String doubleEncryptedSessionKey) throws PNXCertException {
		boolean isSuccess = false;
		// The separate fields are packed into a CertResponse so the same checks and parsing as for
		// gateway replies apply.
		CertResponse response = new CertResponse();
		response.setP7b(p7b); //单证
		response.setDoubleP7b(doublep7b);
		response.setDoubleEncryptedPrivateKey(doubleEncryptedPrivateKey);
		response.setDoubleEncryptedSessionKey(doubleEncryptedSessionKey);
		response.setSessionKeyAlg(sessionKeyAlg);
		// Checked as for a new key: a dual import needs the encrypted key material, and a failed
		// check maps to C0100124.
		boolean is_RSA = verfiyCertResponseFail(response, certType, true);
		if (is_RSA) {
            throw new PNXCertException("C0100124");
		}
		X509Cert[] certs;
		try {
			certs = getP7bCert(response, false);
		} catch (PKIException e) {
            throw new PNXCertException("C0100111", "P7b解析失败");
		}
		// The handler finds the pending public-key file for these certificates. Its path gives the
		// private-key path by swapping ".softpub" for ".softpri".
		PubFileVo savePubFileVo = certHandler.getPubCertFileWithP7b(certs, pwd);
		String priPath = savePubFileVo.getPath().replaceAll(".softpub", ".softpri");
		// Any certType other than "RSA" is imported as SM2.
		if ("RSA".equals(certType)) {
			isSuccess = importRsaCertWithP7b(priPath, savePubFileVo, response,
					pwd);
		} else {
			isSuccess = importSm2CertWithP7b(priPath, savePubFileVo, response,
					pwd);
		}
		return isSuccess;
	}

	/**
	 * Imports a single certificate
	 * 
	 * @param pwd
	 *            certPwd
	 * @param certType
	 *            certType RSA/SM2
	 * @param cert
	 *            certificate content
	 * @return
	 * @throws PNXCertException
	 */
	public boolean importCertWithP7b(String pwd,
			String certType, String cert) throws PNXCertException {
		boolean isSuccess = false;
		X509Cert[] certs = new X509Cert[1];
		try {
			// A single certificate, not a P7B, is parsed here; failure maps to C0100001.
			X509Cert x509Cert = new X509Cert(cert.getBytes());
			certs[0] = x509Cert;
		} catch (PKIException e) {
			MLog.e(TAG, "importCertByBtk", e);
            throw new PNXCertException("C0100001");
		}
		PubFileVo savePubFileVo = certHandler.getPubCertFileWithP7b(certs, pwd);
		String priPath = savePubFileVo.getPath().replaceAll(".softpub", ".softpri");
		if ("RSA".equals(certType)) {
			isSuccess = importRsaCertWithP7b(priPath, savePubFileVo, pwd);
		} else {
			isSuccess = importSm2CertWithP7b(priPath, savePubFileVo, pwd);
		}
		return isSuccess;
	}

	private boolean importRsaCertWithP7b(String priPath,PubFileVo savePubFileVo,CertResponse response, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		boolean isDouble;
		String path = priPath;
		// A hard handler identifies the key by the alias in the PubFileVo instead of a private-key
		// file path.
		if (certHandler instanceof HardHandler) {
			path = savePubFileVo.getAlias();
		}
		try {
			if (!TextUtils.isEmpty(response.getDoubleP7b())) {
				isDouble = false;
				X509Cert[] doubleP7b = getP7bCert(response, true);
				for (X509Cert x509Cert : doubleP7b) {
					// The encryption certificate is paired by subject; when no pairing is found
					// the import fails with C0100111.
					if (savePubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
						certHandler.saveRsaDoubleWithP7b(savePubFileVo.getCert(), x509Cert, response, pwd, path);
                        isDouble = true;
						break;
					}
				}
				if (!isDouble) {
                    throw new PNXCertException("C0100111", "导入双证失败");
				}
			} else {
				certHandler.saveRsaSignleWithP7b(path, savePubFileVo.getCert(), pwd);
			}
			isSuccess = true;
		} catch (Exception ce) {
            MLog.e("importRsaCertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入rsa证书失败",ce);

		} finally {
			// On failure the replace alias is deleted, for a hard handler only when a listed
			// certificate carries it. On success only the temporary files are removed.
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard rsa on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

	private boolean importRsaCertWithP7b(String priPath,
			PubFileVo savePubFileVo, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		String path = priPath;
		if (certHandler instanceof HardHandler) {
			path = savePubFileVo.getAlias();
		}
		try {
			// Signing-only import, with the same path choice and cleanup as the dual variant.
			certHandler.saveRsaSignleWithP7b(path, savePubFileVo.getCert(), pwd);
			isSuccess = true;
		} catch (Exception ce) {

			MLog.e("importRsaCertWithP7b","Exception",ce);

            throw new PNXCertException("C0100111", "导入rsa证书失败",ce);

		} finally {
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard rsa on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

    private boolean importSm2CertWithP7b(String priPath,PubFileVo savePubFileVo,CertResponse response, String pwd) throws PNXCertException {
		boolean isSuccess = false;
		try {
			boolean isDouble = false;
			// SM2 saving is keyed by the replace alias and the private-key path for either handler
			// kind. A dual import pairs the encryption certificate by subject.
			if (TextUtils.isEmpty(response.getDoubleP7b())) {
				certHandler.saveSm2SignleWithP7b(savePubFileVo.getRepacleAlias(),priPath, savePubFileVo.getCert(), pwd);
			} else {
				X509Cert[] doubleP7b = getP7bCert(response, true);
				for (X509Cert x509Cert : doubleP7b) {
					if (savePubFileVo.getCert().getSubject().equals(x509Cert.getSubject())) {
						certHandler.saveSm2DoubleWithP7b(savePubFileVo.getRepacleAlias(), pwd,savePubFileVo.getCert(), x509Cert, response,priPath);
						isDouble = true;
						break;
					}
				}
				if (!isDouble) {
                    throw new PNXCertException("C0100111", "导入双证失败");
				}
			}
            isSuccess = true;
		}catch (Exception ce) {
			MLog.e("importSm2CertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入sm2证书失败",ce);
		}finally {
			// Same cleanup as the RSA import: the replace alias is deleted on failure and the
			// temporary files on success.
			if (!isSuccess) {
				if (certHandler instanceof HardHandler) {
					// check hard sm2 on dev key
					if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
						deleteExistCert(savePubFileVo.getRepacleAlias());
					}
				} else {
					deleteExistCert(savePubFileVo.getRepacleAlias());
				}
			} else {
				delTmpFile(savePubFileVo.getRepacleAlias());
			}
		}
		return isSuccess;
	}

    private boolean importSm2CertWithP7b(String priPath,PubFileVo savePubFileVo, String pwd) throws PNXCertException {
        boolean isSuccess = false;
        try {
            // Signing-only SM2 import with the same cleanup.
            certHandler.saveSm2SignleWithP7b(savePubFileVo.getRepacleAlias(),priPath, savePubFileVo.getCert(), pwd);
            isSuccess = true;
        } catch (Exception ce) {
            MLog.e("importSm2CertWithP7b","Exception",ce);
            throw new PNXCertException("C0100111", "导入sm2证书失败",ce);
        } finally {
            if (!isSuccess) {
                if (certHandler instanceof HardHandler) {
                    // check hard sm2 on dev key
                    if (hasKeyCertByAlias(savePubFileVo.getRepacleAlias())) {
                        deleteExistCert(savePubFileVo.getRepacleAlias());
                    }
                } else {
                    deleteExistCert(savePubFileVo.getRepacleAlias());
                }
            } else {
                delTmpFile(savePubFileVo.getRepacleAlias());
            }
        }
        return isSuccess;
    }


	/**
	 * deal with android self map attr
	 */
	private Map<String, String> getAndroidAttrMap(
			Map<CertAndroidAttrEnum, String> androidAttrMap) throws PNXCertException {
		// A null map returns null, so the request carries no attributes.
		if (null != androidAttrMap) {
			Map<String, String> mcsCertMap = new HashMap<String, String>();
			Set<Entry<CertAndroidAttrEnum, String>> entrySet = androidAttrMap
					.entrySet();
			Iterator<Entry<CertAndroidAttrEnum, String>> iterator = entrySet
					.iterator();
			while (iterator.hasNext()) {
				Entry<CertAndroidAttrEnum, String> next = iterator.next();
				mcsCertMap.put(next.getKey().getAttr(), next.getValue());
			}
			// Example: a map whose single key has getAttr() "deviceType" passes and gains a
			// "deviceID" entry. A map without that key fails with C0100125.
			if (!mcsCertMap.containsKey("deviceType")) {
                throw new PNXCertException("C0100125");
			}
			try {
				mcsCertMap.put("deviceID", this.context.getDevIDFilter());
			} catch (Exception e) {
				MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
				// If the device ID cannot be read, an empty deviceID is sent instead of failing.
				mcsCertMap.put("deviceID", "");
			}
			return mcsCertMap;
		}
		return null;
	}
	
	/**
	 * 通用方式的证书属性
	 * @param androidAttrMap
	 * @return
	 */
	public Map<String, String> getCertAttrMap(
			Map<CertAttrEnum, String> androidAttrMap){
		// Keys are converted by getAttr without required keys or an added device ID; a null map
		// gives null.
		if (null != androidAttrMap) {
			Map<String, String> mcsCertMap = new HashMap<String, String>();
			Set<Entry<CertAttrEnum, String>> entrySet = androidAttrMap
					.entrySet();
			Iterator<Entry<CertAttrEnum, String>> iterator = entrySet
					.iterator();
			while (iterator.hasNext()) {
				Entry<CertAttrEnum, String> next = iterator.next();
				mcsCertMap.put(next.getKey().getAttr(), next.getValue());
			}
			return mcsCertMap;
		}
		return null;
		
	}

	/**
	 * 导入SM2格式的证书
	 * @param data
	 * @param pwd
	 */
	public void importSm2P12(byte[] data, String pwd) throws PNXCertException {
		try {
			// Parses an SM2 file from memory and writes .jit and .cer under the digest alias with
			// the same password. Unlike the path-based import, no bind transformation and no alias
			// record take place.
			SMFileTool.parseSMFile(data, pwd);
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			String alias = getAlias(cert.getPublicKey());
			String filename=FileUtil.convertBase64Biagonal(alias);
			String p12_filePath = FileUtil.buildFilePathByChdir(filename, ".jit");
			String cer_filePath = FileUtil.buildFilePathByChdir(filename, ".cer");
			generateSmFile(priKey, cert, pwd, p12_filePath);
			generateCertFile(cer_filePath, cert.getEncoded());
			return;
		} catch (Exception e) {
			this.setErrorCode("C0100111");
			MLog.e("importSm2P12", CommonUtil.buildString("import P12 exception[", "C0100111", "]"),e);
            throw new PNXCertException("C0100111",e);
		}
	}

    private void delOldCert(String serialNum) {
        try {
            // Deletes the first listed certificate whose serial matches ignoring case; for example
            // "0a1b" matches "0A1B". No match deletes nothing, and listing errors are only logged.
            List<CertEntry> certList = getCertList();
            if (certList != null) {
                for (CertEntry cert : certList) {
                    MLog.d("delOldCert", "serialNumber1：" + cert.getStringSerialNumber() + ",serialNumber2:" + serialNum);
                    if (cert.getStringSerialNumber().equalsIgnoreCase(serialNum)) {
                        MLog.e("delOldCert", "alias:" + cert.getAilas() + ",success...");
                        deleteExistCert(cert.getAilas());

                        return;
                    }
                }
            }
        } catch (PNXCertException e) {
            MLog.e("delOldCert", "PNXCertException", e);
        }
    }

    public byte[] getCertHashData(byte[] certData, String digestAlg) throws PNXCertException {
        JCrypto jcrypto = JCrypto.getInstance();
        try {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
            // "sha1" in any case selects SHA1; every other value, unknown names included, selects
            // SHA256.
            Mechanism mechanism = digestAlg.equalsIgnoreCase("sha1") ? new Mechanism("SHA1") : new Mechanism("SHA256");
            return session.digest(mechanism, certData);
        } catch (PKIException e) {
            MLog.e("getCertHashData", "PKIException", e);
            throw new PNXCertException("C0100109", e);
        }
    }

    public boolean verifyCert(byte[] rootCertData, byte[] certData) throws PNXCertException {

        JCrypto jcrypto = JCrypto.getInstance();
        try {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
            // Checks that certData's signature verifies with the root certificate's public key.
            // Parse and PKI errors map to C0100109.
            X509Cert x509Cert = new X509Cert(certData);
            X509Cert x509RootCert = new X509Cert(rootCertData);
            return x509Cert.verify(x509RootCert.getPublicKey(), session);
        } catch (PKIException e) {
            MLog.e("verifyCert", "PKIException", e);
            throw new PNXCertException("C0100109", e);
        }
    }

    /**
     *
     * @param alias          证书别名
     * @param pwd            证书密码
     * @param status         状态
     * @param reason         原因
     * @param desc           描述
     * @param gatewayIp      网关IP
     * @param gatewayPort    网关端口
     * @throws PNXCertException
     * @throws NetException
     */
    public void certStatusChange(String alias, String pwd, CertChange.Status status, CertChange.Reason reason, String desc, String gatewayIp, int gatewayPort)
            throws PNXCertException, NetException {
        boolean revokeSuccess = false;
        reset();
        try {
            // The key entry is read with getSm2KeyEntry for any certificate type.
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getSm2KeyEntry(alias, pwd);
            if (keyentry == null) {
                MLog.e("certStatusChange", "keyentry is empty");
                // A missing entry or empty challenge throws RuntimeException, which the generic
                // catch turns into C0100130.
                throw new RuntimeException("获取证书密钥信息错误");
            }
            // 获取随机数
            String srcData = requestSignData(keyentry.getCert().getStringSerialNumber(), gatewayIp, gatewayPort);
            if (CommonUtil.isEmpty(srcData)) {
                MLog.e("certStatusChange", "srcData is empty");
                throw new RuntimeException("获取随机数失败");
            }
            // 生成P7签名
            byte[] p7SignDataByte = getP7SignData(alias, srcData, pwd, keyentry);
            String p7SignData = new String(Base64.encode(p7SignDataByte));
            MLog.i("TAG_p7", "P7 : " + p7SignData);
            // The signed challenge is sent in the MessageAssembly form or as JSON, chosen by
            // JSONMODEL_PATH.
            if (CertUrlUtil.JSONMODEL_PATH.isEmpty()) {
                certStatusChangeXml(p7SignData, status, reason, desc, gatewayIp, gatewayPort);
            } else {
                changeCertStatus(p7SignData, status, reason, desc, gatewayIp, gatewayPort);
            }
            revokeSuccess = true;
        } catch (PNXCertException e) {
            MLog.e("certStatusChange", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("certStatusChange", "NetException ", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("certStatusChange", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("certStatusChange", "Exception ", e);
            throw new PNXCertException("C0100130", e);
        } finally {
            // 吊销成功后删除本地证书
            if (CertChange.Status.REVOKE == status && revokeSuccess) {
                // Only a successful revocation removes the local certificate; other status changes
                // keep it.
                deleteExistCert(alias);
            }
        }
    }

    public void certRevoke(String certSn, CertChange.Status status, CertChange.Reason reason, String desc, String ip,
                                 int port) throws PNXCertException, NetException {
        reset();
        try {
            // JSON only and unsigned: the certificate serial, status, description and reason go
            // straight to "/cert_status_update".
            String req = MakeRequest.makeCertRevoke(certSn, status.getStatus(), desc, reason.getCause());
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "UpdateCertStatus");
            headerParams.put("Content-Type", "application/json");
            ConnectParam param = new ConnectParam(ip, port, CertUrlUtil.JSONMODEL_PATH + "/cert_status_update",
                    1);
            // 请求头参数
            param.setHeaderParams(headerParams);
            // body参数
            param.setBodyParams(req);

            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            // 返回响应
            CertChangeReponse certChangeReponse = JSON.parseObject(outJson, CertChangeReponse.class);

            if (!certChangeReponse.getErrCode().equals("0")) {
                String errorMsg;
                if (certChangeReponse.getMessage().contains(certChangeReponse.getErrCode())) {
                    errorMsg = certChangeReponse.getMessage().replace(certChangeReponse.getErrCode(), "");
                } else {
                    errorMsg = certChangeReponse.getMessage();
                }
                String errorDesc = CommonUtil.buildString("[", certChangeReponse.getErrCode(), "]", errorMsg);
                throw new PNXCertException("C0100130", errorDesc);
            }

        } catch (PNXCertException e) {
            MLog.e("certStatusChange", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("certStatusChange", "NetException ", e);
            throw e;
        }
    }

    private CertChangeReponse certStatusChangeXml(String signData, CertChange.Status status, CertChange.Reason reason, String desc, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        String req;
        req = MessageAssembly.appendCertChangeRequest(signData, status.getStatus(), desc, reason.getCause()).toString();
        MLog.i("certStatusChange", "INPARAM:" + req);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "UpdateCertStatus");
        // The MessageAssembly form of a status change is sent to CERTUPDATE with Service-Type
        // UpdateCertStatus.
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "CERTUPDATE", 1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
        // 返回响应
        CertChangeReponse certResponse = GwReponseParse.parserCertChangeResponse(retxml);
        if (!certResponse.getErrorcode().equals("0")) {
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100130", errorDesc);
        }
        return certResponse;
    }

    private CertChangeReponse changeCertStatus(String signData, CertChange.Status status, CertChange.Reason reason, String desc, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        String req;
        // JSON form of the same change, sent to "/cert_status_update" with the signed data.
        req = MakeRequest.makeCertStatusChange(signData, status.getStatus(), desc, reason.getCause());
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "UpdateCertStatus");
        headerParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, CertUrlUtil.JSONMODEL_PATH + "/cert_status_update",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);

        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        // 返回响应
        CertChangeReponse certChangeReponse = JSON.parseObject(outJson, CertChangeReponse.class);

        if (!certChangeReponse.getErrCode().equals("0")) {
            String errorMsg;
            if (certChangeReponse.getMessage().contains(certChangeReponse.getErrCode())) {
                errorMsg = certChangeReponse.getMessage().replace(certChangeReponse.getErrCode(), "");
            } else {
                errorMsg = certChangeReponse.getMessage();
            }
            String errorDesc = CommonUtil.buildString("[", certChangeReponse.getErrCode(), "]", errorMsg);
            throw new PNXCertException("C0100130", errorDesc);
        }
        return certChangeReponse;
    }

    protected KeyEntry queryKeyEntry(String alias, String pwd) throws Exception {
        KeyEntry keyEntry;
        String p12path = FileUtil.buildFilePathByChdir(alias, ".p12");
        // Lookup order: SM2 .p12, SM2 split files, then the handler store, which first receives
        // the current bind and context.
        if (FileUtil.isFileExist(p12path)) {
            keyEntry = CertFileUtil.loadSM2File(p12path, pwd, this.context, bind);
        } else if (CertFileUtil.isSm2SplitFileExists(alias)) {
            keyEntry = CertFileUtil.loadSM2SplitFile(alias, pwd, this.context, bind);
        } else {
            this.certHandler.setBind(this.bind);
            this.certHandler.setContext(this.context);
            keyEntry = this.certHandler.getKeyEntry(alias, pwd);
        }
        return keyEntry;
    }

    protected boolean isHardCard() {
        // True only for the handler type HADR.
        return this.certHandler.getHandlerType() == HandlerTypeEnum.HADR;
    }

    public UserAndorg genMechanismCredential(String credential, String uniqueSign, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genMechanism(credential, uniqueSign, gatewayIp, gatewayPort);
    }

    public UserAndorg genMechanism(String credential, String uniqueSign, String gatewayIp, int gatewayPort)
            throws PNXCertException, NetException {
        // Request to MCSGETUSERANDORG with credential and unique sign.
        String req = MessageAssembly.appendCAMechanismRequest(credential, uniqueSign).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "MCSGETUSERANDORG");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "MCSGETUSERANDORG",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        UserAndorg userAndorg = null;
        try {
            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            // An empty reply stores C0100138 and returns null instead of throwing.
            if (CommonUtil.isEmpty(retxml)) {
                setErrorCode("C0100138");
                return null;
            }
            String outXMl = new String(retxml, "UTF-8");
            System.out.println("RequestCertsFromCA OUTPARAM:" + outXMl);
            // 返回响应
            userAndorg = GwReponseParse.parserUserAndorg(retxml);
            if (!userAndorg.getErrCode().equals("0")) {
                String errorDesc = CommonUtil.buildString(userAndorg.getErrCode(), "[", userAndorg.getMessage(), "]");
                throw new PNXCertException("C0100138", errorDesc);
            }
        } catch (PNXCertException e) {
            MLog.e("genMechanism", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genMechanism", "PNXClientException", e);
            throw e;
        } catch (Exception e) {
            // Other failures, such as parse errors, are only logged, and whatever was parsed is
            // returned, possibly null.
            MLog.e("genMechanism", "PNXClientException", e);
        }

        return userAndorg;
    }


    public UserAndorg genMechanismSN(String sn, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genMechanismWithSn(sn, gatewayIp, gatewayPort);
    }

    public UserAndorg genMechanismWithSn(String sn, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Same pattern as genMechanism, looked up by certificate serial through GETORGFORCERTSN.
        String req = MessageAssembly.appendCAMechanismRequestSN(sn).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "GETORGFORCERTSN");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "GETORGFORCERTSN",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        UserAndorg userAndorg = null;
        try {
            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            if (CommonUtil.isEmpty(retxml)) {
                setErrorCode("C0100138");
                return null;
            }
            String outXMl = new String(retxml, "UTF-8");
            System.out.println("RequestCertsFromCA OUTPARAM:" + outXMl);
            // 返回响应
            userAndorg = GwReponseParse.parserUserAndorg(retxml);
            if (!userAndorg.getErrCode().equals("0")) {
                String errorDesc = CommonUtil.buildString(userAndorg.getErrCode(), "[", userAndorg.getMessage(), "]");
                throw new PNXCertException("C0100138", errorDesc);
            }
        } catch (PNXCertException e) {
            MLog.e("genMechanism", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genMechanism", "PNXClientException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genMechanism", "PNXClientException", e);
        }

        return userAndorg;
    }


    public ApplicationCodes genIdentifierWithPhone(String phone, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genIdentifier(phone, gatewayIp, gatewayPort);
    }

    public ApplicationCodes genIdentifierGZ(String phone, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Request to ACHIEVEIDENTIFIERFORPHONE; a non-zero code becomes C0100139 with
        // "code[message]".
        String req = MessageAssembly.appendRAIdentifierRequest_Guangzhou(phone).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONE");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "ACHIEVEIDENTIFIERFORPHONE",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        ApplicationCodes applicationCodes = null;
        try {
            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            if (CommonUtil.isEmpty(retxml)) {
                setErrorCode("C0100139");
                applicationCodes.setErrCode("C0100139");
                applicationCodes.setMessage("获取申请信息错误！");
                throw new PNXCertException("C0100139", "获取申请信息错误");
            }
            String outXMl = new String(retxml, "UTF-8");
            System.out.println("RequestCertsFromCA OUTPARAM:" + outXMl);
            // 返回响应
            applicationCodes = GwReponseParse.parserEvidenceInformation(retxml);
            if (!applicationCodes.getErrCode().equals("0")) {
                String errorDesc = CommonUtil.buildString(applicationCodes.getErrCode(), "[",
                        applicationCodes.getMessage(), "]");
                throw new PNXCertException("C0100139", errorDesc);
            }
        } catch (PNXCertException e) {
            MLog.e("genIdentifier", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genIdentifier", "PNXClientException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genIdentifier", "PNXClientException", e);
        }

        return applicationCodes;
    }

    public ApplicationCodes genIdentifier(String phone, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Request to ACHIEVEIDENTIFIERFORPHONERETURN. Network and certificate errors propagate;
        // other failures are logged and the current result is returned.
        String req = MessageAssembly.appendRAIdentifierRequest(phone).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "ACHIEVEIDENTIFIERFORPHONERETURN");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "ACHIEVEIDENTIFIERFORPHONERETURN",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        ApplicationCodes applicationCodes = null;
        try {
            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            if (CommonUtil.isEmpty(retxml)) {
                setErrorCode("C0100139");
                applicationCodes.setErrCode("C0100139");
                applicationCodes.setMessage("获取申请信息错误！");
                throw new PNXCertException("C0100139", "获取申请信息错误");
            }
            String outXMl = new String(retxml, "UTF-8");
            System.out.println("RequestCertsFromCA OUTPARAM:" + outXMl);
            // 返回响应
            applicationCodes = GwReponseParse.parserEvidenceInformation(retxml);
            if (!applicationCodes.getErrCode().equals("0")) {
                String errorDesc = CommonUtil.buildString(applicationCodes.getErrCode(), "[",
                        applicationCodes.getMessage(), "]");
                throw new PNXCertException("C0100139", errorDesc);
            }
        } catch (PNXCertException e) {
            MLog.e("genIdentifier", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("genIdentifier", "PNXClientException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genIdentifier", "PNXClientException", e);
        }

        return applicationCodes;
    }

    public ApplyCodes getAppCodesFormMCS(String mcsIp, int mcsPort, String certType, String uniqueSign,
                                         HashMap<String, String> extraInfo)
            throws PNXCertException, NetException {
        String req;
        // JSON request to "/get_cert_apply" without a Service-Type header. A non-zero code becomes
        // C0100139 with "code[message]".
        req = MakeRequest.makeApplyCodeRequest(certType, uniqueSign, extraInfo);
        MLog.d("CertApplyFromCA REQ:", req);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, CertUrlUtil.JSONMODEL_PATH + "/get_cert_apply",
                1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        ApplyCodes applyCodes = null;
        try {
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            if (CommonUtil.isEmpty(retJson)) {
                setErrorCode("C0100139");
                applyCodes.setErrCode("C0100139");
                applyCodes.setMessage("获取申请信息错误！");
                throw new PNXCertException("C0100139", "获取申请信息错误");
            }
            String outJsonString = ResponseFactory.getInstance().getBodey(retJson);
            // 返回响应
            applyCodes = JSON.parseObject(outJsonString, ApplyCodes.class);
            if (!applyCodes.getErrCode().equals("0")) {
                String errorDesc = CommonUtil
                        .buildString(applyCodes.getErrCode(), "[", applyCodes.getMessage(), "]");
                throw new PNXCertException("C0100139", errorDesc);
            }
        } catch (PNXCertException e) {
            MLog.e("getAppCodesFormMCS", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("getAppCodesFormMCS", "PNXClientException", e);
            throw e;
        }

        return applyCodes;
    }

    public boolean unLockUserPin(String adminPin, String newUserPin) throws Exception {
        // PIN unblocking and the error counters below are delegated to the handler.
        return certHandler.unblockpincode(adminPin, newUserPin);
    }

    public int getPinErrNum() {
        return certHandler.getPinErrNum();
    }

    public int  getAdminErrNum() {
        return certHandler.getAdminErrNum();
    }

    /*
     * @Dec 证书业务的管理
     */
	public boolean delayAllCertAdapter(String certAlias, String pwd, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
		// Same type lookup as upgradeAllCertAdpter, dispatching to the delay methods.
		String keyType = certType(getCertList(),certAlias);
		if(keyType == null || keyType.equals("")){
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		boolean result = false;
		if(keyType.equals("SM2")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeSM2Cert ");
			result = delaySM2Cert(certAlias,pwd,gatewayIp,gatewayPort);
		}else if(keyType.equals("RSA")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeRSACert ");
			result = delayRSACert(certAlias,pwd,gatewayIp,gatewayPort);
		}else{
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		return result;
	}
	
	public boolean delaySM2Cert(String certAlias, String pwd, String gatewayIp, int gatewayPort)
			throws PNXCertException, NetException {
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			// Delay reuses the existing SM2 key. A challenge is signed with it and also becomes
			// the CN of a new request built from the same key pair.
			KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e(CertManager.class.getSimpleName(), "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			
			Session session =certHandler.getSession();
			P10RequestData p10RequestData = getOldSM2P10(signData,session,keyentry);
			String p10 = p10RequestData.getP10Request();
			
			String p10alias = genP10Alias(p10);
			// is16 false marks the request as carrying no new key. The response check therefore
			// skips key material, and saveSM2Cert passes no encrypted private key.
			boolean is16 = false;
			MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >"+p10alias+",certAlias = >"+certAlias);
			// delayCertsFromCA throws for results "0" to "3". Only "4" leads to a save below; any
			// other value returns true without saving.
			CertResponse certRep = delayCertsFromCA(p7SignData,p10,p10, gatewayIp, gatewayPort);
			if (verfiyCertResponseFail(certRep,"SM2",is16)) {
				return false;
			}
			String raReturnResult = certRep.getRaReturnResult();
			if (raReturnResult.equals("4")) {
				String ckid = p10RequestData.getCKID();
				saveSM2Cert(certRep,p10alias,pwd,ckid,is16);
			}
			return true;
		} catch (PNXCertException e) {
			MLog.e("delaySM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("delaySM2Cert","request SM2 cert NetException" , e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delaySM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("delaySM2Cert","request SM2 cert Exception" , e);
			throw new PNXCertException("C0100103", e);
		}
	}
	
	public boolean delayRSACert(String certAlias, String pwd, String gatewayIp, int gatewayPort) throws PNXCertException,
			NetException {
		reset();
		try {
			JKeyPair mKeyPair = null;
			KeyEntry keyentry = certHandler.getKeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "upgradeRSACert error: keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			MLog.e(CertManager.class.getSimpleName(), "serialNumber:" + serialNumber);
			MLog.e(CertManager.class.getSimpleName(), "certAlias:" + certAlias);
			MLog.e(CertManager.class.getSimpleName(), "ckid:" + keyentry.getAilas());
			// Key size comes from the modulus bit length, as in upgradeRSACert, and the new
			// request reuses the current key pair.
			byte[] bspcb = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			ASN1Sequence p = DERSequence.getInstance(Parser.writeBytes2DERObj(bspcb));
			Object obj = p.getObjectAt(0);
			BigInteger b;
			if (obj instanceof DERInteger) {
				b = ((DERInteger) obj).getValue();
			} else {
				MLog.e(CertManager.class.getSimpleName(), "upgradeRSACert error: 获取证书密钥长度错误");
				throw new PNXCertException("C0100136");
			}
			int len = b.bitLength();
			MLog.i("upgradeRSACert", "RSACert keysize =>" + len);
			
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			certHandler.setPrivateKeyPassWord(pwd);

			// 产生P10
			P10RequestData p10RequestData = genOldRSAP10(signData, len, keyentry);// 获取P10请求
			// The request is signed by the existing key under CN=<challenge>,C=CN, so no new key
			// exists and no cleanup is needed on failure.
			String p10 = p10RequestData.getP10Request();

			String p10alias = genP10Alias(p10);

			boolean is16 = false;
			//请求更新接口
			CertResponse certRep = delayCertsFromCA(p7SignData,p10,p10, gatewayIp, gatewayPort);
			// is16 false: no new key material is expected or stored.
			if (verfiyCertResponseFail(certRep,"RSA",is16)) {
				return false;
			}
			String raReturnResult = certRep.getRaReturnResult();
			// Saved only for result "4".
			if (raReturnResult.equals("4")) {
				String ckid = p10RequestData.getCKID();
				saveRSACert(certRep,p10alias,ckid,is16,mKeyPair);  
			}
			return true;
		} catch (PNXCertException e) {
			MLog.e("delayRSACert","request RSA cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("delayRSACert","request RSA cert NetException" , e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("delayRSACert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (PKIException e) {
			MLog.e("delayRSACert","request RSA cert PKIException" , e);
			throw new PNXCertException("C0100103", e);
		} catch (Exception e) {
			MLog.e("delayRSACert","request RSA cert Exception" , e);
			throw new PNXCertException("C0100103",e);
		}
	}
	
	/**
	 * 向CA请求签发证书
	 * @param p7SignData
	 *            P7SignData请求串
	 * @param p10
	 *            P10请求串
	 * @param envP10
	 *            envP10请求串
	 * @param gatewayIp
	 *            网关服务器ip
	 * @param gatewayPort
	 *            网关服务器port
	 * @return CertResponse
	 * @throws PNXCertException
	 * @throws NetException
	 */
	private CertResponse delayCertsFromCA(String p7SignData, String p10,String envP10, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
		// Request to MCTKEXTEND with the signed challenge and the request in both fields.
		String req = MessageAssembly.appendDLCertCABodyRequest(p7SignData, p10, envP10).toString();
		MLog.i("delayCertsFromCA", "INPARAM:" + req);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "MCTKEXTEND");
		ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "MCTKEXTEND", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(req);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		CertResponse certResponse = GwReponseParse.parserCertResponse(retxml);
		if (!certResponse.getErrorcode().equals("0")) {
			String errorcodeStr = CommonUtil.buildString(certResponse.getErrorcode(),"[",certResponse.getErrormsg(),"]");
			throw new PNXCertException("C0100105", errorcodeStr);
		}
		
		String raReturnResult = certResponse.getRaReturnResult();
		// After a zero error code, raReturnResult decides: "0" gives C0100105, "1", "2" and "3"
		// give C0100141, C0100142 and C0100143, and any other value is returned to the caller.
		if (raReturnResult.equals("0")) {
			String errorcodeStr = CommonUtil.buildString(certResponse.getErrorcode(),"[",certResponse.getErrormsg(),"]");
			throw new PNXCertException("C0100105", errorcodeStr);
		}
		
		if (raReturnResult.equals("1")) {
			throw new PNXCertException("C0100141");
		} else if (raReturnResult.equals("2")) {
			throw new PNXCertException("C0100142"); 
		} else if (raReturnResult.equals("3")) {
			throw new PNXCertException("C0100143"); 
		}
		
		return certResponse;
	}
	
	public boolean genSM2CertUpdate(String credential, String pwd, String gatewayIp, int gatewayPort,
			 Map<CertAndroidAttrEnum, String> androidAttrMap,String oldalais) throws PNXCertException,
			NetException {
		try {
		reset();
		// isPassUpgrade becomes true only after the new certificate is saved, and the old
		// certificate is deleted only then.
		boolean isPassUpgrade = false;
		int lenght = 1024;
		// is16 true treats this as a new key, so a dual response must include the encrypted
		// private key.
		boolean is16 = true;
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			//产生P10
			P10RequestData p10RequestData = genSM2P10(credential, lenght);//获取P10请求
			// The new key and request exist from here on, but no finally cleanup removes them if a
			// later step fails.
			String p10 = p10RequestData.getP10Request();
			String p10alias = genP10Alias(p10);
			MLog.i("p10alias", "sm2 p10alias:" + p10alias);
			Map<String, String> mcsCertMap = getAndroidAttrMap(androidAttrMap);
			CertResponse certRep = requestCertsFromCA(credential, p10,p10, gatewayIp, gatewayPort, mcsCertMap);
			if (verfiyCertResponseFail(certRep,"SM2",is16)) {
				return false;
			}
			String ckid = p10RequestData.getCKID();
			saveSM2Cert(certRep,p10alias,pwd,ckid,is16);  
			isPassUpgrade = true;
			return true;
		} catch (PNXCertException e) {
			MLog.e("genSM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("genSM2Cert","request SM2 cert NetException" , e);
			throw e;
		} catch (PNXClientException e) {
			MLog.e("genSM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			MLog.e("genSM2Cert","request SM2 cert Exception" , e);
			if (e instanceof PKIException) {
				String errorCode = ((PKIException) e).getErrCode();
				errorCode = TextUtils.isEmpty(errorCode) ? "C1111111" : errorCode;
				String errorMsg = ((PKIException) e).getErrDesc();
				errorMsg = TextUtils.isEmpty(errorMsg) ? e.toString() : errorMsg;
				
				throw new PNXCertException(errorCode, errorMsg, e);
			} else {
				throw new PNXCertException("C0100103", e);
			}
		} 
		finally{
			// deleteCert with the password verifies it against the old certificate first. An
			// exception from this deletion replaces the true return value, even though the new
			// certificate is already saved.
			if (isPassUpgrade) {
				// 删除原国密证书
				this.deleteCert(oldalais, pwd);
			}
		}
		} catch (Throwable ec) {
			// Every throwable, including one from the old-certificate deletion, goes through
			// sneakyThrow.
			throw sneakyThrow(ec);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the unchecked cast lets any
	 * Throwable, checked ones included, be rethrown unchanged without being declared. The return
	 * type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	
	public boolean upgradeApplyAllCertAdpter(String certAlias, String pwd, String gatewayIp, int gatewayPort, int days) throws PNXCertException, NetException {
	    boolean result = false;
		// The type comes from the certificate list; an unknown alias fails with C0100114, and SM2
		// goes to upgradeApplySM2Cert with the number of days.
		String keyType = certType(getCertList(),certAlias);
		if(keyType == null || keyType.equals("")){
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		if(keyType.equals("SM2")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeSM2Cert ");
			result = upgradeApplySM2Cert(certAlias,pwd,gatewayIp,gatewayPort,days);
		}else if(keyType.equals("RSA")){
			MLog.i(CertManager.class.getSimpleName(), "====>Adpter CALL upgradeRSACert ");
		}else{
			throw new PNXCertException("C0100114","非RSA或SM2证书");
		}
		return result;
	}
	
	public boolean upgradeApplySM2Cert(String certAlias, String pwd, String gatewayIp, int gatewayPort,int days)
			throws PNXCertException, NetException {
		reset();
		try {
			certHandler.setPrivateKeyPassWord(pwd);
			KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
			if (keyentry == null) {
				MLog.e(CertManager.class.getSimpleName(), "keyentry is empty");
				throw new PNXCertException("C0100002");
			}
			String serialNumber = keyentry.getCert().getStringSerialNumber();
			// A challenge for the current serial is signed with the current SM2 key; an empty
			// challenge fails with C0100135.
			String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
			if (CommonUtil.isEmpty(signData)) {
				MLog.e(CertManager.class.getSimpleName(), "signData is empty");
				throw new PNXCertException("C0100135");
			}
			byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
			String p7SignData = new String(Base64.encode(p7SignDataByte));
			
			// Only the signed challenge and days are sent; no key or request is generated.
			boolean result = upgradeApplyCertsFromCA(p7SignData, gatewayIp, gatewayPort,days);
			return result;
		} catch (PNXCertException e) {
			MLog.e("upgradeApplySM2Cert","request SM2 cert PNXCertException" , e);
			throw e;
		} catch (NetException e) {
			MLog.e("upgradeApplySM2Cert","request SM2 cert NetException" , e);
			e.printStackTrace();
			throw e;
		} catch (PNXClientException e) {
			MLog.e("upgradeApplySM2Cert", "PNXClientException",e);
			throw new PNXCertException(e.getErrorCode(),e.getErrorDesc());
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("upgradeApplySM2Cert","request SM2 cert Exception" , e);
			throw new PNXCertException("C0100103", e);
		}
		
	}
	/**
	 * 向CA申请证书更新
	 * @param p7SignData
	 *            P7SignData请求串
	 * @param gatewayIp
	 *            网关服务器ip
	 * @param gatewayPort
	 *            网关服务器port
	 * @param days
	 *            天数
	 * @return boolean
	 * @throws Exception
	 */
	private boolean upgradeApplyCertsFromCA(String p7SignData, String gatewayIp, int gatewayPort,int days)
			throws Exception {
		// Request to CERTUPDATEADD carrying the signed challenge and the number of days.
		String req = MessageAssembly.appendUdApplyCertCABodyRequest(p7SignData, days).toString();
		MLog.d("upgradeApplyCertsFromCA", "INPARAM:" + req);
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put("Service-Type", "CERTUPDATEADD");
		ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "CERTUPDATEADD", 1);
		param.setHeaderParams(headerParams);
		param.setBodyParams(req);
		byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
		// An empty reply stores C0100133 and returns false; a non-zero code throws C0100133.
		if (CommonUtil.isEmpty(retxml)) {
			this.setErrorCode("C0100133");
			return false;
		} else{
			MLog.d("upgradeApplyCertsFromCA", "OUTPARAM:" + new String(retxml,"UTF-8"));
			UpdateApplyResponse certUpdateApply = GwReponseParse.updateApplyCertResponse(retxml);
			if (!certUpdateApply.getErrorcode().equals("0")) {
				String errorcodeStr = CommonUtil.buildString(certUpdateApply.getErrorcode(),"[",certUpdateApply.getErrormsg(),"]");
				throw new PNXCertException("C0100133", errorcodeStr);
			} 
		}
		return true;
	}

    public String getP10Byalias(P10Enum p10Type,String alias, String pwd) throws PNXCertException {
        P10RequestData p10Data = null;
        CertEntry cert = null;
        try {
            //遍历证书列表，
            List<CertEntry> certlist = getCertList();
            // The alias must be listed; an empty list or no match fails with C0100002.
            if (certlist == null || certlist.size() == 0) {
                throw new PNXCertException("C0100002", "证书为空");
            }
            for (CertEntry tcert : certlist) {
                if( TextUtils.equals(alias,tcert.getAilas()) ){
                    cert =tcert;
                    break;
                }
            }
            if( cert == null ){
                throw new PNXCertException("C0100002", "没有匹配的证书");
            }
            certHandler.setPrivateKeyPassWord(pwd);
            // SM2 with UPDATE generates a new key under the old subject. Otherwise a request is
            // built from the existing key and stored as a temporary file named after its CKID.
            if(TextUtils.equals("SM2",cert.getKeyType())){
                if( p10Type == P10Enum.UPDATE){
                    return getSM2P10WitchCredential(cert.getSubject(),pwd);
                }else {
                    KeyEntry keyentry = certHandler.getSm2KeyEntry(alias, pwd);
                    Session session = certHandler.getSession();
                    p10Data = getOldSM2P10BySubject(cert.getSubject(),session, keyentry);
                    createTmpFile(p10Data);
                    return p10Data.getP10Request();
                }
            }
            else if(TextUtils.equals("RSA",cert.getKeyType())){
                // RSA with UPDATE generates a new key of the same modulus size under the old
                // subject. Otherwise the existing key signs a request for the same subject.
                KeyEntry keyentry = certHandler.getKeyEntry(alias, pwd);
                if( p10Type == P10Enum.UPDATE){
                    return getRsaP10WitchCredential(cert.getSubject(),pwd,getCertPubKeyLen(keyentry));
                }else {
                    p10Data = genOldRSAP10BySubject(cert.getSubject(), keyentry);
                    createTmpFile(p10Data);
                    return p10Data.getP10Request();
                }
            }else {
                throw new PNXCertException("C0100114", "证书非法");
            }
        } catch (PNXCertException pe) {
            MLog.e(TAG, "getP10Byalias", pe);
            throw pe;
        } catch (PKIException ie) {
            MLog.e(TAG, "getP10Byalias", ie);
            throw new PNXCertException("C0100002", ie.getMessage());
        } catch (Exception e) {
            MLog.e(TAG, "getP10Byalias", e);
            throw new PNXCertException("C0100002", e.getMessage());
        }
    }

    public void importCertByAlias(String alias,
                                  String pwd,
                                  String p7b,
                                  String doublep7b,
                                  String doubleEncryptedPrivateKey,
                                  String sessionKeyAlg,
                                  String doubleEncryptedSessionKey)
            throws PNXCertException{
        CertEntry cert = null;
        try {
            //遍历证书列表，
            List<CertEntry> certlist = getCertList();
            if (certlist == null || certlist.size() == 0) {
                throw new PNXCertException("C0100002", "证书为空");
            }
            for (CertEntry tcert : certlist) {
                if( TextUtils.equals(alias,tcert.getAilas()) ){
                    cert =tcert;
                    break;
                }
            }
            if( cert == null ){
                throw new PNXCertException("C0100002", "没有匹配的证书");
            }
            // Records before importing whether the bundle contains a certificate with the listed
            // certificate's public key.
            boolean hasCert = hasCertInP7b(cert,p7b);
            importCertWithP7b(cert.getKeyType(),pwd,p7b,doublep7b,doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);
            // When it does not, the bundle was issued for another key, and the old alias entry is
            // deleted after the import. For example, after an UPDATE request with a new key the
            // old certificate is removed.
            if( !hasCert ){
                deleteCert(alias);
                MLog.e(TAG,String.format("%s del success.", alias));
            }
        } catch (PNXCertException pe) {
            MLog.e(TAG, "importCertByAlias", pe);
            throw pe;
        } catch (Exception e) {
            MLog.e(TAG, "importCertByAlias", e);
            throw new PNXCertException("C0100002", e.getMessage());
        }
    }

    private boolean hasCertInP7b(CertEntry certEntry,String p7b)
            throws PKIException,PNXCertException{
        P7B p7BParser = new P7B();
        // The stored certificate and the bundle certificates are compared by public-key digest via
        // getAlias, not by subject or serial.
        X509Cert x509Cert = new X509Cert(certEntry.getBase64Cert().getBytes());
        X509Cert[] certs = p7BParser.parseP7b(p7b.getBytes());
        if( certs != null && certs.length>0 ){
            for (X509Cert cert:certs) {
                if( TextUtils.equals(getAlias(x509Cert.getPublicKey()),getAlias(cert.getPublicKey())) ){
                    MLog.i("importCert",String.format("%s .has", x509Cert.getSubject()));
                    return true;
                }
            }//end for
        }
        MLog.i("importCert",String.format("%s .no has", x509Cert.getSubject()));
        return false;
    }

    private void createTmpFile(P10RequestData p10RequestData) throws IOException {
        // Writes the request as "<CKID>.hardpub", one of the file names delAllTmpFile lists for
        // hard handlers.
        String pubPath = CertFileUtil.buildFilePathByChdir(p10RequestData.getCKID(),".hardpub");
        SmSplitFile.createsm2File(p10RequestData.getP10Request().getBytes() , pubPath );
    }

    /**
     * 取出证书公钥中的模数并计算其长度
     * @return RSA密钥的bit长度
     * @throws PNXCertException
     */
    private int getCertPubKeyLen(KeyEntry keyentry) throws PNXCertException {
        byte[] bytes = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        ASN1Sequence seq = null;
        try {
            // Example: a modulus of 2048 bits returns 2048. A parse failure gives C0100002, and a
            // first element that is not an INTEGER gives C0100136.
            seq = DERSequence.getInstance(Parser.writeBytes2DERObj(bytes));
        } catch (PKIException e) {
            MLog.e(TAG, "getCertPubKeyLen", e);
            throw new PNXCertException("C0100002", "获取证书公钥长度异常");
        }
        Object obj = seq.getObjectAt(0);
        if (!(obj instanceof DERInteger)) {
            MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
            throw new PNXCertException("C0100136");
        }
        BigInteger bigKey = ((DERInteger) obj).getValue();
        return bigKey.bitLength();
    }


    @Deprecated
    public CertResponse getSm2UpdateData(String certAlias, String pwd, String p10, String gatewayIp, String upgradeType, int gatewayPort) throws
                                                                                                                                             PNXCertException, NetException {
        try {
            // Signs the gateway challenge with the current SM2 key and submits the caller's
            // request. The response is returned without saving anything.
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
            if (keyentry == null) {
                MLog.e("CertManager", "keyentry is empty");
                throw new PNXCertException("C0100002");
            }
            String serialNumber = keyentry.getCert().getStringSerialNumber();
            String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
            if (CommonUtil.isEmpty(signData)) {
                MLog.e("CertManager", "signData is empty");
                throw new PNXCertException("C0100135");
            }
            byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
            String p7SignData = new String(Base64.encode(p7SignDataByte));
            CertResponse reponse = upgradeCertsFromCA(p7SignData, p10, gatewayIp, gatewayPort, upgradeType);
            return reponse;
        } catch (PNXCertException pe) {
            MLog.e("getSm2UpdateData", "request SM2 cert PNXCertException", pe);
            throw pe;
        } catch (NetException de) {
            MLog.e("getSm2UpdateData", "request SM2 cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("getSm2UpdateData", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("getSm2UpdateData", "request SM2 cert Exception", e);
            throw new PNXCertException("C0100103", e);
        }
    }
    @Deprecated
    public CertResponse getRSAUpdateData(String certAlias, String pwd, String p10,String gatewayIp,
            String upgradeType, int gatewayPort) throws PNXCertException, NetException {
        try {
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getKeyEntry(certAlias, pwd);
            if (keyentry == null) {
                MLog.e("rsaUpgrade", "upgradeRSACert error: keyentry is empty");
                throw new PNXCertException("C0100002");
            }
            MLog.e("rsaUpgrade", "serialNumber:" + keyentry.getCert().getStringSerialNumber());
            MLog.e("rsaUpgrade", "certAlias:" + certAlias);
            MLog.e("rsaUpgrade", "ckid:" + keyentry.getAilas());
            byte[] pubKeyBytes = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData()
                    .getBytes();
            ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(pubKeyBytes));
            Object obj = seq.getObjectAt(0);
            if (!(obj instanceof DERInteger)) {
                MLog.e("rsaUpgrade", "upgradeRSACert error: 获取证书密钥长度错误");
                throw new PNXCertException("C0100136");
            }
            BigInteger bigKey = ((DERInteger) obj).getValue();
            int keySize = bigKey.bitLength();
            MLog.e("rsaUpgrade", "RSACert keysize =>" + keySize);

			String signData = requestSignData(keyentry.getCert().getStringSerialNumber(),gatewayIp,gatewayPort);
            byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
            String p7SignData = new String(Base64.encode(p7SignDataByte));
            // Same as the SM2 form, with the caller's request sent as both the new and the old
            // request.
            return upgradeCertsFromCA(p7SignData, p10, p10, gatewayIp, gatewayPort, upgradeType);
        } catch (PNXCertException pe) {
            MLog.e("rsaUpgrade", "request RSA cert PNXCertException", pe);
            throw pe;
        } catch (PKIException pe) {
            MLog.e("rsaUpgrade", "request RSA cert PKIException", pe);
            throw new PNXCertException("C0100103", pe);
        } catch (NetException de) {
            MLog.e("rsaUpgrade", "request RSA cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("rsaUpgrade", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("rsaUpgrade", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        }
    }


    public boolean applyAndDownSM2Cert(String certType, String uniqueSign, String telNumber, String pwd, String gatewayIp, int gatewayPort, Map<String, String> androidAttrMap)
            throws  PNXCertException, NetException{
		boolean isOpSuc = false;
		String p10alias = null;
		P10RequestData p10Data = null;
		int keySize = 1024;
		CertResponse certRep = null;
		// uniqueSign is checked before reset(); an empty value fails with C0100126.
		if( TextUtils.isEmpty(uniqueSign) ){
			throw new PNXCertException("C0100126");
		}
		reset();
        try {
			certHandler.setPrivateKeyPassWord(pwd);
			p10Data = genSM2P10(uniqueSign,keySize);
			String p10 = p10Data.getP10Request();
            p10alias = genP10Alias(p10);
			MLog.i("p10alias","sm2 p10alias:"+p10alias);
			// Uses the JSON apply-and-download endpoint, which adds the device ID filter from the
			// context.
			certRep  = requestCertsFromCA( certType, uniqueSign, telNumber, p10,p10,  gatewayIp,  gatewayPort, androidAttrMap);
			if( verfiyCertResponseFail(certRep,"SM2",true) ){
				return  isOpSuc;
			}
			saveSM2Cert( certRep,  p10alias,  pwd,  p10Data.getCKID(), true);
			isOpSuc = true;


        } catch (PNXCertException pe) {
            MLog.e("genSM2Cert", "request SM2 cert PNXCertException", pe);
            throw pe;
        } catch (NetException de) {
            MLog.e("genSM2Cert", "request SM2 cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("genSM2Cert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genSM2Cert", "request SM2 cert Exception", e);
            if( e instanceof PKIException){
				String errCode = ((PKIException)e).getErrCode();
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errMsg =  ((PKIException)e).getErrDesc();
				errMsg = TextUtils.isEmpty(errMsg)?e.toString():errMsg;
				throw new PNXCertException(errCode, errMsg, e);
			}
			throw new PNXCertException("C0100103", e);
        }finally {
			// 申请失败时删除已生成的密钥，成功时删除旧证书
			if( !isOpSuc&&p10alias != null ){
				// Same cleanup as genSM2Cert: on failure the new key goes, on success the
				// oldCertSn certificate is retired.
				if( certHandler instanceof HardHandler ){
					if( p10Data!=null ){
						deleteExistCert(p10Data.getCKID());
					}
				}else {
					deleteExistCert(p10alias);
				}
			}else {
				if( certRep!=null && !TextUtils.isEmpty(certRep.getOldCertSn()) ){
					delOldCert(certRep.getOldCertSn());
				}
			}
		}
		return isOpSuc;
	}

    /*
     *证书管理类
     */
    /**
     * 软证书申请并下载。
     *
     * @param certType       证书类型
     * @param uniqueSign     软证书唯一标识
     * @param telNumber      手机号码
     * @param pwd            私钥密码
     * @param gatewayIp      网关ip
     * @param gatewayPort    网关端口
     * @param keySize        证书密钥长度
     * @param androidAttrMap android端属性
     * @return boolean 成功 true 失败 false
     */
    public boolean applyAndDownCert(String certType, String uniqueSign, String telNumber, String pwd,
                                    String gatewayIp, int gatewayPort, int keySize,
                                    Map<String, String> androidAttrMap) throws PNXCertException, NetException {
        // RSA counterpart of applyAndDownSM2Cert: the new key has keySize bits and uniqueSign is
        // its CN.
        CertResponse certRep = null;
        P10RequestData p10req = null;
        String p10alias = null;
        JKeyPair keyPair = null;
        boolean succed = false;
        try {
            //1.设置私钥密码
            MLog.i("CertSize", "keySize:" + keySize);
            certHandler.setPrivateKeyPassWord(pwd);
            //2.生成RSA P10
            p10req = genRSAP10(uniqueSign, keySize);
            String p10 = p10req.getP10Request();
            p10alias = genP10Alias(p10);
            MLog.e("p10alias", p10alias);
            //3.申请证书
            certRep = requestCertsFromCA(certType, uniqueSign, telNumber, p10, p10,
                    gatewayIp, gatewayPort, androidAttrMap);
            // A bad response returns false, and the finally block then deletes the new key.
            if (verfiyCertResponseFail(certRep, "RSA", true))
                return false;
            //4.解析证书到内存
            saveRSACert(certRep, p10alias, p10req.getCKID(), true, keyPair);

            succed = true;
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
            // Failure removes the new key; otherwise the response's oldCertSn certificate, if any,
            // is retired.
            if (!succed && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    if (p10req != null)
                        deleteExistCert(p10req.getCKID());
                } else {
                    deleteExistCert(p10alias);
                }
            } else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                //生成新证书成功，删除已过期证书
                delOldCert(certRep.getOldCertSn());
            }
        }
        return true;
    }

    /**
     * 通过IAM创建证书任务
     *
     * @param phoneNo        手机号码
     * @param uniqueSign     软证书唯一标识
     * @param certType       证书类型(RSA/SM2)
     * @param mcsIp          MCS ip
     * @param mcsPort        MCS 端口
     * @param deviceId       设备标识
     * @param androidAttrMap android端属性
     */
    public void createCertTaskByIAM(String phoneNo, String uniqueSign, String certType,
                                    String mcsIp, int mcsPort,
                                    String deviceId, Map<String, String> androidAttrMap) throws PNXCertException, NetException {
        if (TextUtils.isEmpty(uniqueSign))
            throw new PNXCertException("C0100126");
        String errCode = "C0100127";
        // The gateway's public key data is fetched first and passed into the request builder.
        CertIAMPublicKey data = getCertPublicKey(mcsIp, mcsPort);
        String req = MessageAssembly.createCertTaskIAM(phoneNo, uniqueSign, certType, deviceId, androidAttrMap, data).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "APPLYUSERCERT");
        // Sent to CERTMAKEBYIDENTIFIER with Service-Type APPLYUSERCERT; a non-zero code becomes
        // C0100127.
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, "CERTMAKEBYIDENTIFIER", 1);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        MLog.i("createCertTaskByIAM", "createCertTaskByIAM param : " + req);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);

        GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
        if (!certResponse.getErrorcode().equals("0")) {
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                    certResponse.getErrormsg(), "]");
            throw new PNXCertException(errCode, errorDesc);
        }
    }

    public void getCertCodeByIAM(String phoneNo, String uniqueSign, String certType,
                                 String mcsIp, int mcsPort,
                                 String deviceId) throws PNXCertException, NetException {
        if (TextUtils.isEmpty(uniqueSign))
            throw new PNXCertException("C0100126");
        String errCode = "C0100118";
        // Same pattern as createCertTaskByIAM, with Service-Type ACHIEVEIDENTIFIER and error code
        // C0100118.
        CertIAMPublicKey data = getCertPublicKey(mcsIp, mcsPort);
        
        String req = MessageAssembly.getCertCodeByIAM(phoneNo, uniqueSign, certType, deviceId,
                data).toString();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "ACHIEVEIDENTIFIER");
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, "CERTMAKEBYIDENTIFIER", 1);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        MLog.i("getCertCodeByIAM", "getCertCodeByIAM param : " + param);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);

        GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
        if (!certResponse.getErrorcode().equals("0")) {
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                    certResponse.getErrormsg(), "]");
            throw new PNXCertException(errCode, errorDesc);
        }
    }
    
    private CertIAMPublicKey getCertPublicKey(final String gatewayIp, final int gatewayPort) throws NetException, PNXCertException {
        String req = CertIAMPublicKey.getRequestXml();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "GETTEMPDATA");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "GETTEMPDATA", 1);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        MLog.i("getCertTmpData", "getCertTmpData INPARAM : \n" + param);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
        // An empty reply fails with C1900000.
        if (CommonUtil.isEmpty(retxml)) {
            MLog.e("getCertTmpData", "=== getCertTmpData retxml is empty===");
            throw new PNXCertException("C1900000", "response is null");
        }
        try {
            String outXM = new String(retxml, "UTF-8");
            MLog.i("getCertTmpData", "getCertTmpData OUTPARAM :\n " + outXM);
            // Every failure inside, including the non-zero-code exception thrown just below, is
            // caught and rethrown as C1900000 with its message. The gateway's own code then
            // survives only in that message.
            CertIAMPublicKey certResponse = CertIAMPublicKey.parserResponse(retxml);
            if (!certResponse.getErrorcode().equals("0"))
                throw new PNXCertException(certResponse.getErrorcode(), certResponse.getErrormsg());
            return certResponse;
        } catch (Throwable e) {
            MLog.e("getCertTmpData", "getCertTmpData", e);
            throw new PNXCertException("C1900000", e.getMessage());
        }
    }


    /**
     * 备份私钥
     *
     * @param alias 证书别名
     * @param pwd   密码
     * @return 备份数据
     */
    public byte[] backupKeypair(String alias, String pwd) throws PNXCertException, PKIException {
        List<CertEntry> certList;
        try {
            certList = getCertList();
        } catch (PNXCertException e) {
            MLog.e("backupKeypair", "PNXCertException", e);
            throw e;
        }
        // An empty list fails with C0100704 before the password check.
        if (certList == null || certList.size() == 0)
            throw new PNXCertException("C0100704", "设备里无证书");
        try {
            verifyPwd(alias, pwd);
        } catch (PNXCertException e) {
            MLog.e("backupKeypair", "verifyPwd", e);
            throw e;
        }
        // Only a listed alias is backed up by the handler; otherwise the call fails with C0100704.
        for (CertEntry cert : certList) {
            if (TextUtils.equals(alias, cert.getAilas()))
                return certHandler.backupKeypair(alias, pwd);
        }
        throw new PNXCertException("C0100704", "设备里无匹配证书");
    }

    /**
     * 恢复私钥
     *
     * @param alias  证书别名
     * @param encode 编码
     * @param pwd    密码
     * @param data   导入数据
     */
    public void restoreKeypair(String alias, String encode, String pwd, byte[] data) throws PNXCertException,
            PKIException {
        // All four inputs must be present; each missing one fails with C0100704 and a message
        // naming it.
        if (TextUtils.isEmpty(alias))
            throw new PNXCertException("C0100704", "alias为空");
        if (TextUtils.isEmpty(encode))
            throw new PNXCertException("C0100704", "encode为空");
        if (TextUtils.isEmpty(pwd))
            throw new PNXCertException("C0100704", "密码为空");
        if (data == null || data.length == 0)
            throw new PNXCertException("C0100704", "导入数据为空");
        try {
            verifyPwd(alias, pwd);
        } catch (PNXCertException e) {
            MLog.e("restoreKeypair", "verifyPwd", e);
            throw e;
        }
        certHandler.restoreKeypair(alias, encode, pwd, data);
    }

    /**
     * 查询Mcs下的证书信息
     *
     * @param mcsIp      MCS ip
     * @param mcsPort    MCS 端口
     * @param certType   证书类型(RSA/SM2)
     * @param uniqueSign 用户识别标识
     * @return List<QryMcsCert>  MCS证书列表
     */
    public List<QryMcsCert> getMcsCerts(String mcsIp, int mcsPort, String certType,
                                        String uniqueSign, HashMap<String, String> map) throws PNXCertException, NetException {
        // JSON request to "/cert_query_by_uniqueSign". An empty reply, a null parse result or a
        // non-zero code each give C0100139.
        String req = MakeRequest.qryMcsCertRequest(certType, uniqueSign, map);
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, CertUrlUtil.JSONMODEL_PATH + "/cert_query_by_uniqueSign", 1);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        try {
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            if (CommonUtil.isEmpty(retJson)) {
                throw new PNXCertException("C0100139", "响应结果为空");
            }
            String outJsonString = ResponseFactory.getInstance().getBodey(retJson);
            QryMcsCertResponse response =
                    JSON.parseObject(outJsonString, QryMcsCertResponse.class);
            if (response == null) {
                throw new PNXCertException("C0100139", "reponse is null");
            }
            if (!response.getErrCode().equals("0")) {
                throw new PNXCertException("C0100139",
                        CommonUtil.buildString(response.getErrCode(), "[",
                                response.getMessage(), "]"));
            }
            return response.getData();
        } catch (PNXCertException e) {
            MLog.e("getMcsCerts", "PNXClientException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("getMcsCerts", "PNXClientException", e);
            throw e;
        }
    }

    /**
     * 创建新的证书任务(用已过期的签名私钥再次申请证书)
     *
     * @param phoneNo         手机号码
     * @param uniqueSign      软证书唯一标识
     * @param certType        证书类型(RSA/SM2)
     * @param mcsIp           MCS ip
     * @param mcsPort         MCS 端口
     * @param deviceId        设备标识
     * @param oldDoubleCertSn 已过期双证SN
     * @param androidAttrMap  android特殊参数
     */
    public void createCertNewTaskWithOldKey(String phoneNo, String uniqueSign, String certType,
                                            String mcsIp, int mcsPort, String deviceId,
                                            String oldDoubleCertSn, Map<String, String> androidAttrMap)
            throws PNXCertException, NetException {
        if (TextUtils.isEmpty(uniqueSign))
            throw new PNXCertException("C0100126");
        // JSON request to "/cert_apply" naming the serial of the old dual certificate. A null
        // reply or non-zero code gives C0100127 with the server message.
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("Service-Type", "APPLYUSERCERT");
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, CertUrlUtil.JSONMODEL_PATH + "/cert_apply", 1);
        String req = MakeRequest.makeCertApplyWithOldKey(certType, phoneNo, uniqueSign, deviceId,
                oldDoubleCertSn, androidAttrMap);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        if (retJson == null)
            throw new PNXCertException("C0100127", "响应为空");
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        ApplyResult responseResult = JSON.parseObject(outJson, ApplyResult.class);
        if (!responseResult.getErrCode().equals("0"))
            throw new PNXCertException("C0100127", responseResult.getMessage());
    }
}
