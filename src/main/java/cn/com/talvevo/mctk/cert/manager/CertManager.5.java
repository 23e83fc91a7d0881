package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MakeRequest;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.SelfCertAlias;
import cn.com.talvevo.mctk.cert.util.ResponseFactory;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import com.alibaba.fastjson.JSON;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {
    /**
     * This field starts as null. Every operation dereferences it, so a handler must be assigned
     * before any method is called.
     */
    ICertHandler certHandler = null;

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

        // An empty password is rejected with C0100101 before any handler state is changed.
        if (TextUtils.isEmpty(selfCertAlias.getPwd())) {
            throw new PNXCertException("C0100101");
        }
        MLog.i("asyImportRSACert", "selfCertAlias:" + selfCertAlias);
        boolean g_boolean = false;
        CertResponse certRep = null;
        try {
            // The password is set on the shared handler before parsing begins. It remains set
            // after this call returns or fails.
            certHandler.setPrivateKeyPassWord(selfCertAlias.getPwd());
            certRep = asyParseImportCertXml(selfCertAlias);
            // A failed check of the RSA response becomes C0100105. The finally block then deletes
            // the partly written entry.
            if(verfiyCertResponseFail(certRep, "RSA", true)){
                throw new PNXCertException("C0100105");
            }
            saveRSACert(certRep, selfCertAlias.getAlias(), selfCertAlias.getCkid(), true, null);
            g_boolean = true;
        } catch (PNXCertException e) {
            MLog.e("asyImportRSACert", "PNXCertException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("asyImportRSACert", "PNXClientException", e);
            // Client exceptions are converted to PNXCertException, keeping the original code and
            // description.
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("asyImportRSACert", "Exception", e);
            // Any other exception becomes C0100111 and keeps its cause.
            throw new PNXCertException("C0100111", e);
        } finally {
            // On any failure, including a failed response check, the entry written for this
            // request is removed. The ckid takes precedence over the alias, and nothing is deleted
            // when both are empty.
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
                // The old certificate is deleted only after the new one has been saved, so a
                // failed import never removes the certificate that was already installed.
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
        // This overload builds the subject from the credential. The overload that takes a password
        // passes the credential directly as the subject.
        String subject = createSubject(credential);
        try {
            return certHandler.genP10Request(subject,"SM2", keySize);
        } catch (PNXCertException e) {            
            // Certificate exceptions are rethrown unchanged. Anything else is wrapped as C0100107.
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
            return certHandler.genP10RequestWithSubject(credential, "SM2", keySize,pwd);
        } catch (PNXCertException e) {            
            MLog.e("genSM2P10" , "genSM2P10 SM2 P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genSM2P10" ,"genSM2P10 SM2 P10 requestData Exception", e);
            throw new PNXCertException("C0100107",e);
        }
    }

 
    /**
     * Saves the SM2 certificate issued for the P10 key. When the response carries a second P7b,
     * the signing and encryption certificates are saved as a pair.
     */
    private void saveSM2Cert(CertResponse certResp, String p10alias, String pwd, String ckid,boolean opflag) throws Exception {
        X509Cert[] certs = getP7bCert(certResp, false);
        for (X509Cert cert : certs) {
            String certalias = getSoftAlias(cert.getPublicKey());
            // Only the certificate whose soft alias matches the alias of the P10 key is saved. If
            // none matches, the method returns without saving anything and without an error.
            if (!p10alias.equals(certalias)) {
                continue;
            }
            // A null or empty double P7b means a single certificate was issued.
            if (certResp.getDoubleP7b() == null || certResp.getDoubleP7b().isEmpty()) {
                MLog.i("signleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                certHandler.saveSM2Cert(ckid,cert,pwd,p10alias,opflag);
                break;
            } else {
                X509Cert[] doubleCerts = getP7bCert(certResp, true);
                for (X509Cert doubleCert : doubleCerts) {
                    // The encryption certificate is paired with the signing certificate by an
                    // exact match of their subjects.
                    if (cert.getSubject().equals(doubleCert.getSubject())) {
                        MLog.i("DoubleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                    
                        byte[] encryptedPrivateKey = null;
                        // The encrypted private key from the response is decoded only when opflag
                        // is set. Otherwise null is passed, and the handler receives no enveloped
                        // key.
                        if(opflag){
                            encryptedPrivateKey = Base64.decode(certResp.getDoubleEncryptedPrivateKey());
                        }
                        certHandler.saveSM2DoubleCert(ckid,cert, doubleCert, encryptedPrivateKey,pwd,p10alias,opflag);   
                        break;
                    }                               
                }
                // At most one signing certificate is processed. If no encryption certificate
                // shares its subject, the loop still stops here and nothing is saved for this
                // pair.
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
        savePfxCert(privateKey, pwd, cert, certalias, 1);
    }
    
    private void savePfxCert(JKey privateKey,String pwd,X509Cert cert,String certalias, int certOrder) throws PKIException, IOException {

        // The .p12 and .cer files for one alias share this converted base name.
        String filename = FileUtil.convertBase64Biagonal(certalias);
        String postfix;
        String cerfix;
        // Order 1 writes a .p12 file, and any other value writes .doublep12. Both orders write the
        // same .cer path for a given alias, so a later call replaces the earlier .cer file.
        if (certOrder == 1) {
            postfix = ".p12";
            cerfix = ".cer";
        } else {
            postfix = ".doublep12";
            cerfix = ".cer";
        }
        String p12_filePath = FileUtil.buildFilePathByChdir(filename, postfix);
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
        // An empty JSONMODEL_PATH selects the XML gateway protocol, where the service name is the
        // interface. Otherwise the JSON endpoint under that path is used.
        if(TextUtils.isEmpty(CertUrlUtil.JSONMODEL_PATH)){
            String req = MessageAssembly.appendCABodyRequest(credential, p10, envP10,androidAttrMap).toString();
            MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
            param = new ConnectParam(gatewayIp,gatewayPort,"CERTMAKEBYIDENTIFIER",1);
            param.setHeaderParams(headerParams);
            param.setBodyParams(req);

            byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
            certResponse = GwReponseParse.parserCertResponse(retxml);
            // Only error code "0" counts as success. Any other code is raised as C0100103 with the
            // description "code[msg]". For example, code "5" with message "x" gives "5[x]".
            if (!certResponse.getErrorcode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                        certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }
        }else{
            String req = MakeRequest.makeCertRequest(credential, p10, envP10,androidAttrMap);
            param = new ConnectParam(gatewayIp,gatewayPort,CertUrlUtil.JSONMODEL_PATH + "/cert_make_by_identifier",1);
            Map<String, String> headerParams = new HashMap<String, String>();
            headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");
            headerParams.put("Content-Type", "application/json");
            param.setBodyParams(req);
            param.setHeaderParams(headerParams);
            byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
            String outJson = ResponseFactory.getInstance().getBodey(retJson);
            certResponse = JSON.parseObject(outJson, CertResponse.class);
            // In the JSON form, the same success rule applies to errCode and message.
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
            if (!certResponse.getErrorcode().equals("0")) {
                // 证书业务错误,显示信息
                String errorDesc = CommonUtil.buildString(certResponse.getErrorcode(), "[",
                        certResponse.getErrormsg(), "]");
                throw new PNXCertException("C0100103", errorDesc);
            }
        }else{
            String req;
            try {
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
        String req=MakeRequest.makeApplyAndDownRequest(certType, uniqueSign, telNumber,p10, envP10,
                context.getDevIDFilter(),androidAttrMap);
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:"
                + req);
        // This request always uses the JSON path. When JSONMODEL_PATH is empty, the interface
        // becomes "/cert_apply_and_down".
        ConnectParam param = new ConnectParam(gatewayIp,gatewayPort,CertUrlUtil.JSONMODEL_PATH + "/cert_apply_and_down",1);
        param.setBodyParams(req);
        Map<String, String> headerParams = new HashMap<String, String>();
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
            // The error code is stripped from the message text before it is wrapped. For example,
            // code "12" with message "12 bad request" yields "[12] bad request". Every occurrence
            // of the code is removed, including any inside the message.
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
    	// This method only builds the request and headers and does not send them. The reply is
    	// later read from the same SelfCertAlias by asyParseImportCertXml, which always parses it
    	// as XML.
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
        // A missing alias or an empty response is rejected with C0100126 before parsing is
        // attempted.
        if (selfAlias == null || TextUtils.isEmpty(selfAlias.getReponse())) {
            throw new PNXCertException("C0100126");
        }
        // The response string is converted to bytes with the platform default charset.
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
        // The request is assembled with an empty string as its first argument.
        String req = MessageAssembly.appendCABodyRequest("", credential, p10, envP10,androidAttrMap).toString();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Service-Type", "CERTMAKEBYIDENTIFIER");

        ConnectParam param = new ConnectParam(gatewayIp,gatewayPort,serverInterface,httpType);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);

        byte[] retxml = NetExecutors.getHttpExecutor().execute(param);
        // 解析返回的xml，并生成CertResponse对象
        CertResponse certResponse = GwReponseParse.parserWMCertResponse(retxml);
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
        List<KeyEntry> keyEntryList = getKeyEntryList();
        List<CertEntry> certList = new ArrayList<CertEntry>();
        // A null keystore list is treated as empty.
        if (keyEntryList != null) {
            for (KeyEntry keyEntry : keyEntryList) {
                // Only SoftHandler and HardHandler contribute keystore entries. With any other
                // handler type, only the keystore part of the list is skipped.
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

        // SM2 certificates stored as files are appended only for the soft handler. For a hard
        // handler, the list comes from the keystore alone.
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
        reset();
        List<KeyEntry> g_KeyEntryList =null;
        try {
            g_KeyEntryList = certHandler.getKeyEntryList();
        } catch (IOException e) {            
            // Keystore read failures map to C0100001, and all other failures map to C0100002.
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
        // Only .cer files in the cache directory are scanned. Files that do not hold SM2
        // certificates are skipped.
        File[] files = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR, ".cer");
        if (files != null && files.length > 0) {
            try {
                // A single unreadable file aborts the whole listing with C0100001, and no partial
                // list is returned.
                for (File file : files) {
                    X509Cert x509Cert = new X509Cert(new FileInputStream(file));
                    if (CommonUtil.isSM2Cert(x509Cert)) {
                        CertEntry certEntry = new CertEntry();
                        // The alias is derived from the public key and then converted in the same
                        // way file names are built in savePfxCert.
                        String ailas = getAlias(x509Cert.getPublicKey());
                        ailas = FileUtil.convertBase64Biagonal(ailas);
                        certEntry.setAilas(ailas);
                        setCertEntry(certEntry, x509Cert);
                        certEntry.setKeyType("SM2");
                        // 同名的.doublecer文件为加密证书
                        String encCertPath = file.getAbsolutePath().replaceAll("\\.cer$", ".doublecer");                        
                        File encFile = new File(encCertPath);
                        if(encFile.exists()){
                            x509Cert = new X509Cert(new FileInputStream(encFile));
                            certEntry.setBase64EncCert(new String(Base64.encode(x509Cert.getEncoded())));
                        }
                    
                        certList.add(certEntry);
                    }
                }
            } catch (Exception e) {
                MLog.e("loadSM2Certs", "Exception", e);
                throw new PNXCertException("C0100001", e);
            }
        }
        MLog.d("SM2 Certs num", certList.size() + " ");
        return certList;
    }

}
