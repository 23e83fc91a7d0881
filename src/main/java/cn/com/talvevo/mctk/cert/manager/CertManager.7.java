package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class CertManager extends BaseManager {

    ICertHandler certHandler = null;

    /**
     * This builds an RSA P10 from the existing key entry. Handler PNXCertExceptions pass through
     * unchanged, and any other failure becomes C0100108.
     */
    private P10RequestData genOldRSAP10(String credential, int keySize, KeyEntry keyEntry) throws
            PNXCertException {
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
        boolean isNewCert = false;
        boolean upgraded = false;
        String p10alias = null;
        int keySize = 1024;
        // errCode is the code used when a PKIException is wrapped below.
        String errCode = "C0100103";
        JKeyPair privateKey = null;
        String p10 = null;
        P10RequestData requestData = null;
        try {

            KeyEntry keyEntry = this.certHandler.getKeyEntry(certAlias, pwd);

            MLog.e("CertManager","serialNumber:"+keyEntry.getCert().getStringSerialNumber());
            MLog.e("CertManager","certAlias:"+certAlias);
            MLog.e("CertManager","ckid:"+keyEntry.getAilas());

            if(keyEntry == null) {

                MLog.e("CertManager","upgradeRSACert error: keyentry is empty");
                throw new PNXCertException("C0100002");

            } else {
                byte[] keyBytes = keyEntry.getCert().getCertStructure().getSubjectPublicKeyInfo()
                        .getPublicKeyData().getBytes();
                // The public key bytes are parsed as a DER sequence, and its first element is read
                // as the RSA modulus.
                ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(keyBytes));
                Object o = seq.getObjectAt(0);
                // If the first element is not an integer, the key size cannot be read, so the
                // upgrade stops with C0100136 before any network call.
                if(!(o instanceof DERInteger)) {

                    MLog.e("CertManager","upgradeRSACert error: 获取证书密钥长度错误");
                    throw new PNXCertException("C0100136");

                } else {
                    BigInteger bigKey = ((DERInteger) o).getValue();
                    // The key size is the modulus bit length. For example, a modulus whose highest
                    // set bit is bit 2047 gives 2048. The starting value of 1024 is only kept if
                    // an exception leaves this block early.
                    keySize = bigKey.bitLength();

                    MLog.i("upgradeRSACert", "RSACert keysize =>" + keySize);
                    // The gateway random is bound to the current certificate's serial number. It
                    // is signed into the P7 and also passed as the credential when building the
                    // P10.
                    String random = this.requestSignData(keyEntry.getCert().getStringSerialNumber(), gatewayIp, gatewayPort);
                    byte[] p7DataByte = this.getP7SignData(certAlias, random, pwd, keyEntry);
                    String p7Data = new String(Base64.encode(p7DataByte));

                    // The password is set on the handler before either P10 branch runs.
                    this.certHandler.setPrivateKeyPassWord(pwd);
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
                        // The new alias is recorded with its algorithm before the CA request, so
                        // the entry is tracked even if later steps fail.
                        CertFileUtil.recordCertAlias(p10alias, "RSA");
                        MLog.i("upgradeRSACert", "gen p10alias =>" + p10alias);
                        isNewCert = true;
                    }

                    String envP10 = p10;

                    errCode = "C0100103";
                    CertResponse certRep = this.upgradeCertsFromCA(p7Data, p10, envP10, gatewayIp, gatewayPort, upgradeType);
                    // On a failed CA response this returns false instead of throwing, and the
                    // finally block still performs the update-mode cleanup.
                    if (this.verfiyCertResponseFail(certRep, "RSA", isNewCert)) {
                        return false;
                    } else {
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

            throw new PNXCertException(errCode, pkiError);
        } catch (NetException neterror) {

            MLog.e("upgradeRSACert", "request RSA cert NetException", neterror);
            throw neterror;
        } catch (PNXClientException clientError) {

            MLog.e("upgradeRSACert", "PNXClientException", clientError);

            // Client errors keep their own code and description instead of being mapped to a
            // generic code.
            throw new PNXCertException(clientError.getErrorCode(), clientError.getErrorDesc());
        } catch (Exception ex) {

            MLog.e("upgradeRSACert", "request RSA cert Exception", ex);

            // Any other failure is reported as C0100103, and the original exception is kept as the
            // cause.
            throw new PNXCertException("C0100103", ex);
        } finally {
            // 更新失败时删除新生成的证书，成功时删除原证书
            if ("update".equals(upgradeType) && p10alias != null) {
                if (!upgraded) {
                    // A hardware handler stores the new key under its CKID, while other handlers
                    // store it under the P10 alias. That is why the delete key differs.
                    if (this.certHandler instanceof HardHandler) {
                        if (requestData != null) {
                            this.deleteExistCert(requestData.getCKID());
                        }
                    } else {
                        this.deleteExistCert(p10alias);
                    }
                } else {
                    // The original certificate is deleted only after the new one has been saved
                    // and upgraded was set.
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

            // In the SM2 path the password is set before the key entry is fetched.
            this.certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyEntry = this.certHandler.getSm2KeyEntry(certAlias, pwd);
            if(keyEntry == null) {

                MLog.e("CertManager","keyentry is empty");
                throw new PNXCertException("C0100002");

            } else {
                String random = this.requestSignData(keyEntry.getCert().getStringSerialNumber(), gatewayIp, gatewayPort);
                // An empty random from the gateway is rejected here with C0100135, before any
                // signing or P10 generation.
                if(CommonUtil.isEmpty(random)) {
                    MLog.e("CertManager","signData is empty");
                    throw new PNXCertException("C0100135");
                } else {
                    byte[] p7DataByte = this.getP7SignData(certAlias, random, pwd, keyEntry);
                    String p7Data = new String(Base64.encode(p7DataByte));
                    String p10 ;
                    if("delay".equals(upgradeType)) {

                        Session session = this.certHandler.getSession();
                        // "delay" builds the P10 from the existing SM2 key through the handler
                        // session instead of generating a new pair.
                        p10Requestdata = this.getOldSM2P10(random, session, keyEntry);
                        p10 = p10Requestdata.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        isNewCert = false;
                        MLog.i("delay_upgradeSM2Cert_10alias", "p10alias = >" + p10alias + ",certAlias = >" + certAlias);
                    } else {

                        p10Requestdata = this.genSM2P10(random, keySize);
                        p10 = p10Requestdata.getP10Request();
                        p10alias = this.genP10Alias(p10);
                        CertFileUtil.recordCertAlias(p10alias, "SM2");
                        isNewCert = true;
                        MLog.i("update_upgradeSM2Cert_10alias", "p10alias = >" + p10alias + ",certAlias = >" + certAlias);
                    }

                    CertResponse certRep = this.upgradeCertsFromCA(p7Data, p10, gatewayIp, gatewayPort, upgradeType);
                    if (this.verfiyCertResponseFail(certRep, "SM2", isNewCert)) {
                        return false;
                    } else {
                        // The password is passed so the new SM2 entry can be stored. The CKID
                        // comes from the same request data used for the P10.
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
                if (!upgraded) {
                    if (this.certHandler instanceof HardHandler) {
                        if (p10Requestdata != null) {
                            // p10alias can only be set after p10Requestdata, but the null check
                            // keeps cleanup from failing if that order changes.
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

    /**
     * This fetches the gateway random for a certificate serial number. An empty JSONMODEL_PATH
     * selects the GETRANDOM service format, and otherwise a JSON request is posted to
     * JSONMODEL_PATH + "/get_random". A non-"0" error code becomes C0100102.
     */
    private String requestSignData(String serialNumber, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        String result = "";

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
            // Only the exact string "0" counts as success.
            if (!certResponse.getErrorcode().equals("0")) {
                // In this format the description is the code followed by the gateway message in
                // brackets.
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
                // The code is removed from the message so it is not shown twice. For example, code
                // "1001" with message "1001 invalid sn" leaves " invalid sn", which is placed
                // after "[1001]".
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
}
