package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.ApplyCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Certificate operations for one user: status changes and revocation against a gateway, lookups of
 * organisation and applicant data, hashing and signature checks, and PIN handling through
 * certHandler. certHandler starts null, so every method that calls it needs a handler assigned
 * first.
 */
public class CertManager extends BaseManager {
    ICertHandler certHandler = null;

    /**
     * Deletes the local entry whose serial matches serialNum, ignoring case. A null list does
     * nothing. A PNXCertException is logged and not rethrown, so the caller cannot tell whether
     * anything was deleted.
     */
    private void delOldCert(String serialNum) {
        try {
            List<CertEntry> certList = getCertList();
            if (certList != null) {
                for (CertEntry cert : certList) {
                    MLog.d("delOldCert", "serialNumber1：" + cert.getStringSerialNumber() + ",serialNumber2:" + serialNum);
                    if (cert.getStringSerialNumber().equalsIgnoreCase(serialNum)) {
                        MLog.e("delOldCert", "alias:" + cert.getAilas() + ",success...");
                        deleteExistCert(cert.getAilas());

                        // Stops at the first match, so a second entry with the same serial number
                        // is left in place.
                        return;
                    }
                }
            }
        } catch (PNXCertException e) {
            MLog.e("delOldCert", "PNXCertException", e);
        }
    }

    /**
     * A digestAlg of "sha1", in any case, selects SHA1. Every other value, including a
     * misspelling, falls through to SHA256. A null digestAlg throws NullPointerException at the
     * comparison. The JSOFT_LIB provider is initialised on every call.
     */
    public byte[] getCertHashData(byte[] certData, String digestAlg) throws PNXCertException {
        JCrypto jcrypto = JCrypto.getInstance();
        try {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
            Mechanism mechanism = digestAlg.equalsIgnoreCase("sha1") ? new Mechanism("SHA1") : new Mechanism("SHA256");
            return session.digest(mechanism, certData);
        } catch (PKIException e) {
            MLog.e("getCertHashData", "PKIException", e);
            throw new PNXCertException("C0100109", e);
        }
    }

    /**
     * Checks certData's signature with the public key taken from rootCertData. A signature
     * mismatch returns the verify result. Only a PKIException, such as a parse failure, is thrown,
     * as C0100109, the same code the hash method uses.
     */
    public boolean verifyCert(byte[] rootCertData, byte[] certData) throws PNXCertException {

        JCrypto jcrypto = JCrypto.getInstance();
        try {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB");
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
        // This is set only after the gateway call returns without an exception. Any failure above
        // leaves it false, so the finally block never deletes the local certificate for a change
        // that did not succeed.
        boolean revokeSuccess = false;
        reset();
        try {
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getSm2KeyEntry(alias, pwd);
            if (keyentry == null) {
                MLog.e("certStatusChange", "keyentry is empty");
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
            // An empty JSONMODEL_PATH selects the XML endpoint "CERTUPDATE". Otherwise the JSON
            // endpoint under that path is used. Both send the same signed challenge.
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
                deleteExistCert(alias);
            }
        }
    }

    /**
     * Changes status by serial number alone, with no signature and no lookup of a local key.
     * Unlike certStatusChange, it never deletes a local file. Only PNXCertException and
     * NetException are caught; other exceptions, such as a JSON parse failure, reach the caller
     * unchanged.
     */
    public void certRevoke(String certSn, CertChange.Status status, CertChange.Reason reason, String desc, String ip,
                                 int port) throws PNXCertException, NetException {
        reset();
        try {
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

            // An error code of "0" means success. Any other code is thrown as C0100130. The code
            // is removed from the message so it is not shown twice: errCode "1001" with message
            // "1001 not found" gives "[1001] not found". The replace removes every copy of the
            // code, not just a leading one.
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
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "CERTUPDATE", 1);
        // 请求头参数
        param.setHeaderParams(headerParams);
        // body参数
        param.setBodyParams(req);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
        // 返回响应
        CertChangeReponse certResponse = GwReponseParse.parserCertChangeResponse(retxml);
        if (!certResponse.getErrorcode().equals("0")) {
            // The XML reply puts the code first and the message in brackets, e.g. "1001[not
            // found]". This is the reverse of the JSON paths, which give "[1001] not found".
            String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[", certResponse.getErrormsg(), "]");
            throw new PNXCertException("C0100130", errorDesc);
        }
        return certResponse;
    }

    private CertChangeReponse changeCertStatus(String signData, CertChange.Status status, CertChange.Reason reason, String desc, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        String req;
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

        // Same error mapping as certRevoke: errCode "1001" with message "1001 not found" becomes
        // "[1001] not found" inside a C0100130.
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

    /**
     * Lookup order: a .p12 file named after the alias, then the SM2 split files, then the handler.
     * bind and context are pushed into the handler only when the first two sources are absent.
     */
    protected KeyEntry queryKeyEntry(String alias, String pwd) throws Exception {
        KeyEntry keyEntry;
        String p12path = FileUtil.buildFilePathByChdir(alias, ".p12");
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

    /**
     * True only when the handler reports HandlerTypeEnum.HADR.
     */
    protected boolean isHardCard() {
        return this.certHandler.getHandlerType() == HandlerTypeEnum.HADR;
    }

    public UserAndorg genMechanismCredential(String credential, String uniqueSign, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genMechanism(credential, uniqueSign, gatewayIp, gatewayPort);
    }

    public UserAndorg genMechanism(String credential, String uniqueSign, String gatewayIp, int gatewayPort)
            throws PNXCertException, NetException {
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
            // An empty reply sets C0100138 and returns null instead of throwing, so callers must
            // check for null.
            if (CommonUtil.isEmpty(retxml)) {
                setErrorCode("C0100138");
                return null;
            }
            // The decoded text is only printed. The parser receives the raw bytes.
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


    public UserAndorg genMechanismSN(String sn, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genMechanismWithSn(sn, gatewayIp, gatewayPort);
    }

    /**
     * Same flow as genMechanism, but the organisation is looked up by certificate serial number
     * under Service-Type GETORGFORCERTSN.
     */
    public UserAndorg genMechanismWithSn(String sn, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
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


    /**
     * Delegates to genIdentifier (service ACHIEVEIDENTIFIERFORPHONERETURN), not to
     * genIdentifierGZ.
     */
    public ApplicationCodes genIdentifierWithPhone(String phone, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {

        return genIdentifier(phone, gatewayIp, gatewayPort);
    }

    /**
     * Differs from genIdentifier only in the request builder and the service name
     * ACHIEVEIDENTIFIERFORPHONE. The reply is parsed the same way.
     */
    public ApplicationCodes genIdentifierGZ(String phone, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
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

    /**
     * A JSON request to the MCS get_cert_apply endpoint, sent without a Service-Type header. There
     * is no catch-all here, so runtime exceptions such as parse errors reach the caller unchanged.
     */
    public ApplyCodes getAppCodesFormMCS(String mcsIp, int mcsPort, String certType, String uniqueSign,
                                         HashMap<String, String> extraInfo)
            throws PNXCertException, NetException {
        String req;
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
            // A non-"0" code is thrown as C0100139, with the text built as code[message].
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

    /**
     * Sets a new user PIN authorised by the admin PIN. The handler's boolean result is passed
     * through as is.
     */
    public boolean unLockUserPin(String adminPin, String newUserPin) throws Exception {
        return certHandler.unblockpincode(adminPin, newUserPin);
    }

    /**
     * The failed user-PIN attempt count as kept by the handler.
     */
    public int getPinErrNum() {
        return certHandler.getPinErrNum();
    }

    /**
     * The failed admin-PIN attempt count as kept by the handler.
     */
    public int  getAdminErrNum() {
        return certHandler.getAdminErrNum();
    }


}
