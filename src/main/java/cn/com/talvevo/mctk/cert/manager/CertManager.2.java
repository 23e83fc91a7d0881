package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Upgrades an existing certificate through certHandler, which must be set before any upgrade
 * method is called.
 */
public class CertManager extends BaseManager {

    ICertHandler certHandler = null;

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
        reset();
        KeyEntry keyentry;
        P10RequestData p10req = null;
        String p10alias = null;
        JKeyPair keyPair = null;
        boolean isNewCert = true;
        int keySize;
        // Set only after the new certificate is saved; while false, the finally block in "update"
        // mode removes the freshly generated request entry.
        boolean keepOldCertSuccess = false;
        // Default code used when a PKIException or an unexpected exception is wrapped.
        String errorCode = "C0100103";
        try {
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
            ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(KeySizeByte));
            Object obj = seq.getObjectAt(0);
            if (obj instanceof DERInteger) {
                BigInteger bigKey = ((DERInteger)obj).getValue();
                // A 2048-bit modulus yields keySize 2048, so the new request keeps the old key
                // length.
                keySize = bigKey.bitLength();
            } else {
                MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
                throw new Exception("获取证书密钥长度错误");
            }

            String p10Str = "";
            MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
            //生成本地证书请求
            certHandler.setPrivateKeyPassWord(pwd);
            // In "delay" mode no request is generated: p10Str stays "" and p10alias stays null, so
            // the finally block deletes nothing.
            if ("delay".equals(upgradeType)) {
                isNewCert = true;
            } else {
                p10req = genRSAP10(keyentry.getCert().getSubject(), keySize, pwd);
                p10Str = p10req.getP10Request();
                p10alias = genP10Alias(p10Str);
                //暂存P10 Alias
                CertFileUtil.recordCertAlias(p10alias, "RSA");
                MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
            }

            String envP10 = p10Str;
            Map<String, String> mcsCertMap = new HashMap<String, String>();
            // Enum keys become attribute names; if two entries share a name, the one iterated last
            // wins.
            for (Iterator<Map.Entry<CertAndroidAttrEnum, String>> iterator = androidAttrMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<CertAndroidAttrEnum, String> next = iterator.next();
                String key = next.getKey().getAttr();
                String value = next.getValue();
                mcsCertMap.put(key, value);
            }
            CertResponse certResp = requestCertsFromCA(transactionID, authCode, p10Str, envP10, httpType, gatewayIp, gatewayPort, serverInterface, mcsCertMap);
            // A rejected response returns false rather than throwing, and still triggers the
            // "update" cleanup.
            if (verfiyCertResponseFail(certResp, "RSA", isNewCert))
                return false;
            saveRSACert(certResp, p10alias, p10req.getCKID(), isNewCert, keyPair);
            // Must follow saveRSACert so that a failed save still rolls back the new entry.
            keepOldCertSuccess = true;
            return true;
        } catch (PNXCertException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert error", e);
            // Only this path records an error code on the manager; the others only carry it in the
            // thrown exception.
            this.setErrorCode(e.getErrorCode());
            throw e;
        } catch (PKIException e) {
            MLog.e("upgradeWMRSACert", "request RSA cert PKIException", e);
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
            // Only "update" cleans up; any other non-"delay" value generates a request but leaves
            // its entry in place.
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

}
