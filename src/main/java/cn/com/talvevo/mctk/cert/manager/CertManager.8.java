package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {

    ICertHandler certHandler = null;


    /**
     * 生成签名
     * @param jkeyEntry 为空时通过certHandler按别名和密码加载密钥
     * @throws PNXCertException
     */
     protected byte[] getP7SignData(String alias, String original, String certPWD, KeyEntry jkeyEntry)
            throws PNXCertException {
        reset();
        String mechanismType = "SHA1withRSAEncryption";
        boolean isSM2 = false;
        try {

            KeyEntry keyEntry = null;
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
            P7Param param = new P7Param();
            param.SetSignParam(keyEntry.getKey(), cryptoM,
                    new X509Cert[]{keyEntry.getCert()}, null, null, null);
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
            requestIdentifyCodeFromCA(mobileNO, clientSign, certMakeType, ip, cert_port, applyObj, androidAttrMap);
        } catch (PNXCertException e) {
            MLog.e("sendSmsWithIdentifyCode", "request get IdentifyCode PNXCertException", e);
            throw e;
        } catch (Exception e) {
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

        if (TextUtils.isEmpty(clientSign)) {
            throw new PNXCertException("C0100126");
        }

        if (TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)) {
            String errorCode;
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
}
