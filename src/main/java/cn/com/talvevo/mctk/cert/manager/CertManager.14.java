package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCertResponse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *证书管理类
 */
public class CertManager extends BaseManager {


    /**
     * This starts as null and applyAndDownCert, backupKeypair and restoreKeypair dereference it,
     * so it must be assigned before they run. Its type (HardHandler or not) also decides how a
     * failed application is cleaned up.
     */
    ICertHandler certHandler = null;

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
        CertResponse certRep = null;
        P10RequestData p10req = null;
        String p10alias = null;
        // This is never assigned here, so saveRSACert always receives null.
        JKeyPair keyPair = null;
        boolean succed = false;
        try {
            //1.设置私钥密码
            MLog.i("CertSize", "keySize:" + keySize);
            certHandler.setPrivateKeyPassWord(pwd);
            //2.生成RSA P10
            p10req = genRSAP10(uniqueSign, keySize);
            String p10 = p10req.getP10Request();
            // The alias is derived from the P10 text so the failure cleanup below can find the new
            // key again.
            p10alias = genP10Alias(p10);
            MLog.e("p10alias", p10alias);
            //3.申请证书
            certRep = requestCertsFromCA(certType, uniqueSign, telNumber, p10, p10,
                    gatewayIp, gatewayPort, androidAttrMap);
            // A rejected CA response returns false instead of throwing, and the finally block
            // still removes the key generated above.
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
            // On any failure after the alias exists (including the early return false), the new
            // key is removed: by CKID for a HardHandler, by P10 alias otherwise. The old
            // certificate is deleted only on success, because certRep is still null if failure
            // comes before the alias is set.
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
        // Only reached on success; the failure path returns false at the response check.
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
        // The MCS public key is fetched first and folded into the request, so each call makes two
        // HTTP requests and fails early if the first one does.
        CertIAMPublicKey data = getCertPublicKey(mcsIp, mcsPort);
        String req = MessageAssembly.createCertTaskIAM(phoneNo, uniqueSign, certType, deviceId, androidAttrMap, data).toString();

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "APPLYUSERCERT");
        // Create and get-code share this path; the Service-Type header set above selects the
        // operation.
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, "CERTMAKEBYIDENTIFIER", 1);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        MLog.i("createCertTaskByIAM", "createCertTaskByIAM param : " + req);
        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);

        GetIdentifyCodeResponse certResponse = GwReponseParse.parserMCSIdentifyCodeResponse(retxml);
        // Only "0" means success. Any other code is reported as C0100127 with "code[message]" as
        // description, for example "5[busy]".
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
        // Same success rule as task creation, but failures carry C0100118.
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
        if (CommonUtil.isEmpty(retxml)) {
            MLog.e("getCertTmpData", "=== getCertTmpData retxml is empty===");
            throw new PNXCertException("C1900000", "response is null");
        }
        // Throwable also catches the PNXCertException thrown just below, so the server's error
        // code is replaced by C1900000 and only its message is kept.
        try {
            // This decoded text is only logged; parsing works on the raw bytes.
            String outXM = new String(retxml, "UTF-8");
            MLog.i("getCertTmpData", "getCertTmpData OUTPARAM :\n " + outXM);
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
        // An empty device store is reported before the password is checked, with the same code as
        // an unmatched alias.
        if (certList == null || certList.size() == 0)
            throw new PNXCertException("C0100704", "设备里无证书");
        try {
            // The password is verified before the alias is searched, so a wrong password fails
            // even when the alias is absent.
            verifyPwd(alias, pwd);
        } catch (PNXCertException e) {
            MLog.e("backupKeypair", "verifyPwd", e);
            throw e;
        }
        for (CertEntry cert : certList) {
            // TextUtils.equals compares by content, so a null alias matches only an entry whose
            // alias is also null.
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
        // All four inputs must be non-empty; each failure uses C0100704 with its own message.
        if (TextUtils.isEmpty(alias))
            throw new PNXCertException("C0100704", "alias为空");
        if (TextUtils.isEmpty(encode))
            throw new PNXCertException("C0100704", "encode为空");
        if (TextUtils.isEmpty(pwd))
            throw new PNXCertException("C0100704", "密码为空");
        if (data == null || data.length == 0)
            throw new PNXCertException("C0100704", "导入数据为空");
        try {
            // The password is verified before any data is handed to the handler.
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
            // Only the body part of the raw response is parsed as JSON.
            String outJsonString = ResponseFactory.getInstance().getBodey(retJson);
            QryMcsCertResponse response =
                    JSON.parseObject(outJsonString, QryMcsCertResponse.class);
            if (response == null) {
                throw new PNXCertException("C0100139", "reponse is null");
            }
            // Every server-side failure is mapped to C0100139, and the server's own code goes into
            // the description.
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
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Content-Type", "application/json");
        headerParams.put("Service-Type", "APPLYUSERCERT");
        ConnectParam param = new ConnectParam(mcsIp, mcsPort, CertUrlUtil.JSONMODEL_PATH + "/cert_apply", 1);
        String req = MakeRequest.makeCertApplyWithOldKey(certType, phoneNo, uniqueSign, deviceId,
                oldDoubleCertSn, androidAttrMap);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        // Only a null response is rejected here; an empty array still goes on to parsing.
        if (retJson == null)
            throw new PNXCertException("C0100127", "响应为空");
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        ApplyResult responseResult = JSON.parseObject(outJson, ApplyResult.class);
        // Any code other than "0" fails with C0100127 and the server message.
        if (!responseResult.getErrCode().equals("0"))
            throw new PNXCertException("C0100127", responseResult.getMessage());
    }

}
