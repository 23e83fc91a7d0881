/*
 * Manages the device's certificates through a pluggable ICertHandler. It lists keystore entries
 * and SM2 file certificates as CertEntry objects, deletes them, changes their passwords, and
 * enrols new RSA and SM2 certificates with a remote gateway. setCertHandler must run first,
 * because most methods dereference certHandler and branch on whether it is a SoftHandler or a
 * HardHandler. Enrolment follows a fixed chain: build a PKCS#10 request through the handler,
 * derive an alias as the Base64 SHA-1 digest of its public key, POST the request as a form body,
 * parse the JSON reply, then save the issued certificate whose public-key digest equals that
 * alias. A finally block then either removes the freshly generated key when enrolment did not
 * finish, or deletes the certificate named by the response's old serial number.
 */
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
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.pojo.ApplyResult;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.CertReturnResult;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证书处理组件管理类
 */
public class UIASCertManager extends BaseManager {

    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name
     * rather than this one.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Null until setCertHandler is called. The soft/hard behaviour throughout this class is chosen
     * by instanceof checks on this field, and a handler of neither type gets no keystore entries
     * listed by getCertList.
     */
    ICertHandler certHandler = null;

    /**
     * 设置证书处理实现类
     * 
     * @param certHandler 证书处理实现类
     */
    public void setCertHandler(ICertHandler certHandler) {
        // Stores the handler and hands it the manager's current bind and context. Call this before
        // any other method, since they use certHandler without checking it for null.
        this.certHandler = certHandler;
        certHandler.setBind(bind);
        certHandler.setContext(context);
    }

    /**
     * 获取证书列表（软证书时同时包含SM2文件证书）
     *
     * @return 证书列表
     * @throws PNXCertException
     */
    public List<CertEntry> getCertList() throws PNXCertException {
        // Keystore entries come first, then, for a soft handler only, SM2 file certificates from
        // the cache directory, so callers see both sources in one list.
        List<KeyEntry> keyEntryList = getKeyEntryList();
        List<CertEntry> certList = new ArrayList<CertEntry>();
        if (keyEntryList != null) {
            for (KeyEntry keyEntry : keyEntryList) {
                // For a soft handler, any alias containing _dle anywhere is skipped, because
                // lastIndexOf returns -1 only when the substring is absent; tranceKeyEntry
                // attaches those entries to their base entry instead. A hard handler lists every
                // entry.
                if (certHandler instanceof SoftHandler) {
                    if (keyEntry.getAilas().lastIndexOf("_dle") == -1) { // 别名包含_dle的是样式证书，跳过
                        certList.add(tranceKeyEntry(keyEntry));
                    }
                } else if (certHandler instanceof HardHandler) {
                    certList.add(tranceKeyEntry(keyEntry));
                }
            }
        }
        if (certHandler instanceof SoftHandler) {
            // A failure reading any .cer file throws from loadSM2Certs, so the whole listing fails
            // rather than returning a partial list.
            List<CertEntry> SM2CertList = loadSM2Certs();
            certList.addAll(SM2CertList);
        }
        return certList;
    }

    /**
     * 从证书处理实现类获取KeyEntry列表
     * 
     * @return KeyEntry列表
     */
    private List<KeyEntry> getKeyEntryList() throws PNXCertException {
        // reset() is called first here, as in the other public entry points that work with the
        // handler.
        reset();
        try {
            // An IOException from the handler maps to C0100001 and any other exception to
            // C0100002, each logged before rethrowing.
            List<KeyEntry> keyentrys = certHandler.getKeyEntryList();
            return keyentrys;
        } catch (IOException e) {
            MLog.e("getKeyEntryList", "IOException", e);
            throw new PNXCertException("C0100001", e);
        } catch (Exception e) {
            MLog.e("getKeyEntryList", "Exception", e);
            throw new PNXCertException("C0100002", e);
        }
    }

    /**
     * 将KeyEntry转换为CertEntry
     *
     * @return 证书数据
     */
    private CertEntry tranceKeyEntry(KeyEntry keyEntry) {
        // Builds one CertEntry in three steps: X.509 fields from the entry's certificate, then an
        // optional companion certificate in Base64, then the key type label.
        CertEntry cert = new CertEntry();
        cert.setAilas(keyEntry.getAilas());
        setCertEntry(cert, keyEntry.getCert());
        // A hard handler keeps the companion under the same alias. Any failure while looking it up
        // is logged and ignored, so the entry is still listed, just without Base64EncCert.
        if (certHandler instanceof HardHandler) {
            try {
                // 查看是否包含样式证书
                KeyEntry encKeyEntry = certHandler.getPublicEncKeyEntry(cert.getAilas());
                if (encKeyEntry != null) {
                    byte[] certBase64Encode = Base64.encode(encKeyEntry.getCert().getEncoded());
                    cert.setBase64EncCert(new String(certBase64Encode));
                }
            } catch (Throwable e) {
                MLog.e(TAG, "HardHandler tranceKeyEntry", e);
            }
        } else if (certHandler instanceof SoftHandler) {
            // A soft handler keeps the companion under alias + "_dle"; for example, entry abc
            // looks up abc_dle. A missing entry or a missing certificate leaves Base64EncCert
            // unset.
            try {
                // 查看是否包含样式证书
                String encKeyEntryAlias = cert.getAilas() + "_dle";
                KeyEntry encKeyEntry = certHandler.getPublicEncKeyEntry(encKeyEntryAlias);
                if (encKeyEntry != null && encKeyEntry.getCert() != null) {
                    byte[] certBase64Encode = Base64.encode(encKeyEntry.getCert().getEncoded());
                    cert.setBase64EncCert(new String(certBase64Encode));
                }
            } catch (Throwable e) {
                MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
            }
        }
        // RSA或SM2证书
        try {
            // The public key's type string decides the label: anything starting with SM becomes
            // SM2, and everything else RSA. If reading it throws, keyType stays unset and the
            // entry is still returned.
            if (keyEntry.getCert().getPublicKey().getKeyType().startsWith("SM")) {
                cert.setKeyType("SM2");
            } else {
                cert.setKeyType("RSA");
            }
        } catch (Exception e) {
            MLog.e(TAG, "tranceKeyEntry", e);
        }
        return cert;
    }

    /**
     * 获取SM2电子证书的证书列表
     * 
     * @return
     * @throws PNXCertException
     */
    private List<CertEntry> loadSM2Certs() throws PNXCertException {
        // Scans the cache directory for .cer files and turns each SM2 certificate into a
        // CertEntry. Files that are not SM2 certificates are skipped silently.
        List<CertEntry> certList = new ArrayList<CertEntry>();
        File[] files = FileUtil.loadFilesByEXT(PNXConfigConstant.CACHEDIR, ".cer");
        try {
            for (File file : files) {
                X509Cert x509Cert = new X509Cert(new FileInputStream(file));
                if (CommonUtil.isSM2Cert(x509Cert)) {
                    CertEntry certEntry = new CertEntry();
                    // The alias is the Base64 SHA-1 digest of the public key (20 bytes, so 28
                    // Base64 characters), computed the same way as in genP10Alias, and then passed
                    // through FileUtil.convertBase64Biagonal.
                    String ailas = getAlias(x509Cert.getPublicKey());
                    ailas = FileUtil.convertBase64Biagonal(ailas);
                    certEntry.setAilas(ailas);
                    setCertEntry(certEntry, x509Cert);
                    certEntry.setKeyType("SM2");
                    // 查看是否包含样式证书
                    String encCertPath = file.getAbsolutePath().replaceAll("\\.cer$", ".doublecer");
                    File encFile = new File(encCertPath);
                    // If no companion file exists, Base64EncCert stays unset; when one exists,
                    // x509Cert is reused for it, after the main certificate's fields were already
                    // copied.
                    if (encFile.exists()) {
                        x509Cert = new X509Cert(new FileInputStream(encFile));
                        byte[] certBase64Encode = Base64.encode(x509Cert.getEncoded());
                        certEntry.setBase64EncCert(new String(certBase64Encode));
                    }
                    certList.add(certEntry);
                }
            }
        } catch (Exception e) {
            // Any failure, including an unreadable or malformed file, aborts the whole scan with
            // C0100001 instead of skipping that file.
            MLog.e("loadSM2Certs", "Exception", e);
            throw new PNXCertException("C0100001", e);
        }

        MLog.d("SM2 Certs num", certList.size() + " ");
        return certList;
    }

    /**
     * 设置证书数据
     * 
     * @param certEntry
     * @param cert
     */
    private void setCertEntry(CertEntry certEntry, X509Cert cert) {
        // Copies the descriptive X.509 fields one by one; the signature algorithm name is stored
        // through setSignalGid.
        certEntry.setIssuer(cert.getIssuer());
        certEntry.setNotAfter(cert.getNotAfter());
        certEntry.setNotBefore(cert.getNotBefore());
        certEntry.setSerialNumber(cert.getSerialNumber());
        certEntry.setSubject(cert.getSubject());
        certEntry.setVersion(cert.getVersion());
        certEntry.setSignalGid(cert.getSignatureAlgName());
        certEntry.setStringSerialNumber(cert.getStringSerialNumber());
        // The expire flag is derived from the notAfter value already copied onto certEntry, so it
        // must stay after setNotAfter.
        certEntry.setExpireFlag(differentDaysByMillisecond(certEntry.getNotAfter()));
        try {
            // If encoding fails, the error is only logged and Base64Cert stays unset while the
            // other fields remain filled.
            byte[] certBase64Encode = Base64.encode(cert.getEncoded());
            certEntry.setBase64Cert(new String(certBase64Encode));
        } catch (PKIException e) {
            MLog.e("setCertEntry", "PKIException", e);
        }

    }

    /**
     * 获取别名
     * 
     * @param key 证书公钥/私钥
     * @return
     */
    private String getAlias(JKey key) throws PNXCertException {
        try {
            // Initialises the JSOFT_LIB provider before opening a session on it.
            JCrypto.getInstance().initialize("JSOFT_LIB", null);
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
            Mechanism mech = new Mechanism("SHA1");
            // SHA-1 over the raw key bytes gives a 20-byte digest, which Base64 turns into a
            // 28-character alias string.
            byte[] dig = session.digest(mech, key.getKey());
            return new String(Base64.encode(dig));
        } catch (PKIException e) {
            MLog.e("getAlias", "generate Cert pubkey digest PKIException", e);
            // Digest failures become C0100109, the same code used by genP10Alias and getSoftAlias.
            throw new PNXCertException("C0100109", e);
        }

    }

    /**
     * 根据证书有效期、当前时间判断其是否有效，返回结果
     * 
     * @param expireDate 证书过期时间
     * @return 状态码，1有效；2无效；3即将过期；
     */
    public String differentDaysByMillisecond(Date expireDate) {
        // No date means no status: an empty string is returned instead of a code.
        if (expireDate == null) {
            return "";
        }
        Date date = new Date(); // 当前日期
        // 30 days is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The L suffixes keep the product
        // in long arithmetic, because the result exceeds the int maximum of 2,147,483,647.
        long defaultMillis = 30L * 24L * 60L * 60L * 1000L; // 设置提醒时效，单位毫秒
        long intervalMills = expireDate.getTime() - date.getTime();// 时间间隔
        // Example: an expiry 10 days ahead gives 864,000,000 ms, which is at most 2,592,000,000,
        // so the result is 3 (expiring soon). An expiry 40 days ahead gives 1 (valid). Any past
        // date gives a negative interval and 2. An expiry exactly now (interval 0) counts as 3.
        if (intervalMills < 0) {
            return "2";
        } else if (intervalMills <= defaultMillis) {
            return "3";
        } else {
            return "1";
        }
    }

    /**
     * 删除证书/移动端证书
     * 
     * @param alias 证书别名
     * @return
     */
    public boolean deleteCert(String alias) throws PNXCertException {
        reset();
        try {
            // The file-based SM2 certificate is tried first. The handler's keystore delete runs
            // only when deleteSM2Cert finds no such certificate, so an alias present in both
            // places loses only its file copy.
            if (deleteSM2Cert(alias)) {
                return true;
            } else {
                boolean flag = certHandler.delKeyEntry(alias);
                return flag;
            }
        } catch (PNXCertException e) {
            // A PNXCertException passes through unchanged, a PNXClientException keeps its code and
            // description, and anything else becomes C0100301.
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

    /**
     * 删除SM2电子证书
     * 
     * @param alias 电子证书别名
     * @return
     */
    private boolean deleteSM2Cert(String alias) throws PNXCertException {
        String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
        // A certificate counts as present when either its single .p12 file or its split part files
        // exist. Otherwise the method returns false and deletes nothing.
        if (FileUtil.isFileExist(p12filePath) || CertFileUtil.isSm2SplitFileExists(alias)) { // 检测此电子证书是否存在
            String cerfilePath = FileUtil.buildFilePathByChdir(alias, ".cer");
            // The .cer is deleted as soon as the certificate is known to exist, before choosing
            // between the .p12 and split-file layouts.
            FileUtil.deleteFile(cerfilePath);
            boolean isSuc = true;

            // A .p12 file takes precedence; split files are removed only when there is no .p12.
            if (FileUtil.isFileExist(p12filePath)) {
                FileUtil.deleteFile(p12filePath);
                MLog.i("SM2Cert", "rm p alias:" + alias);
            } else {
                MLog.i("Split singleSM2Cert", "rm p alias:" + alias);
                CertFileUtil.deleteSignleSplitFile(alias);
            }

            if (isSuc) { // 删除单证书成功，尝试删除样式证书
                // Companion files follow the same pattern with double suffixes: the .doublecer is
                // always deleted, then the .doublep12 if present, otherwise the double split
                // files.
                String p12DoubleFilePath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
                String cerDoubleFilePath = FileUtil.buildFilePathByChdir(alias, ".doublecer");
                FileUtil.deleteFile(cerDoubleFilePath);
                if (FileUtil.isFileExist(p12DoubleFilePath)) {
                    FileUtil.deleteFile(p12DoubleFilePath);
                    MLog.i("SM2Cert", "rm dp alias:" + alias);
                } else {
                    MLog.i("Split doubleSM2Cert", "rm p alias:" + alias);
                    CertFileUtil.deleteDoubleSplitFile(alias);
                }
            }
            return isSuc;
        } else {
            return false;
        }
    }

    /**
     * 修改密码
     * 
     * @param alias 证书标识
     * @param oldPwd 证书原密码
     * @param newPwd 证书新密码
     * @return
     */
    public boolean changeCertPwd(String alias, String oldPwd, String newPwd) throws PNXCertException {
        reset();
        try {
            // Three storage layouts are tried in order: a single .p12 file, split SM2 part files,
            // then the handler's own keystore. The first layout that exists is the one whose
            // password changes.
            String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
            boolean flag;
            if (FileUtil.isFileExist(p12filePath)) {
                KeyEntry keyEntry = null;
                try {
                    // The signing entry is loaded from the .p12 with the old password and then
                    // written back to the same path with the new one through the handler.
                    keyEntry = CertFileUtil.loadSM2KeyEntry(oldPwd, p12filePath, context, bind);
                } catch (Exception e) {
                    throw e;
                }
                flag = certHandler.updateSM2Pwd(keyEntry, p12filePath, newPwd); // 签名证书
                // The companion .doublep12 is updated only after the signing file succeeded, and
                // the returned flag then reflects the companion's update rather than the signing
                // file's. A companion that loads as null leaves the flag unchanged.
                if (flag) { // 修改成功后在看是否有加密证书
                    String encp12filePath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
                    if (FileUtil.isFileExist(encp12filePath)) {
                        KeyEntry enckeyEntry = CertFileUtil.loadSM2KeyEntry(oldPwd, encp12filePath, context, bind);
                        if (enckeyEntry != null) {
                            flag = certHandler.updateSM2Pwd(enckeyEntry, encp12filePath, newPwd);
                            MLog.i("changeCertPwd", "...dle success");
                        }
                    }
                }
            } else if (CertFileUtil.isSm2SplitFileExists(alias)) {
                KeyEntry keyEntry = null;
                try {
                    keyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind);
                } catch (Exception e) {
                    throw e;
                }
                // Split layout: the private updateSM2Pwd below rewrites each of the three .jit
                // parts with the new password.
                flag = updateSM2Pwd(alias, ".jit", newPwd, keyEntry); // 签名证书
                if (flag) { // 修改成功后在看是否有加密证书
                    // The same companion rule as the .p12 branch applies, using the .doublejit
                    // parts, which are loaded with the old password first.
                    if (CertFileUtil.isSm2SplitFileExists(alias, ".doublejit")) {
                        KeyEntry enckeyEntry = null;
                        enckeyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind,
                                ".doublejit");
                        if (enckeyEntry != null) {
                            flag = updateSM2Pwd(alias, ".doublejit", newPwd, enckeyEntry);
                            MLog.i("changeCertPwd", "sm2doubleSplitpwdcert...dle success");
                        }
                    }
                }
            } else {
                // Not a file certificate, so the handler changes the keystore entry's password
                // itself.
                flag = certHandler.changePassword(alias, oldPwd, newPwd);
            }
            return flag;
        } catch (PNXCertException e) {
            MLog.e("changeCertPwd", "PNXCertException", e);
            throw e;
        } catch (PKIException e) {
            // A PKIException maps to C0100401, and any other failure that is not a
            // PNXCertException maps to C0100402.
            MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
            throw new PNXCertException("C0100401", e);
        } catch (Exception e) {
            MLog.e("changeCertPwd", "changeCertPwd exception", e);
            throw new PNXCertException("C0100402", e);
        }
    }

    /**
     * 更新SM2密码(仅针对拆分证书 )
     * 
     * @param fileSuffix 后缀
     * @param newPwd 新密码
     * @return
     */
    private boolean updateSM2Pwd(String alias, String fileSuffix, String newPwd, KeyEntry keyEntry) throws Exception {
        // The three parts alias_1, alias_2 and alias_3 with the given suffix are each rewritten.
        // All three calls run before the flags are combined, so one failing part does not stop the
        // others, and the result is true only if all three succeeded. Example: alias abc with .jit
        // touches the files for abc_1, abc_2 and abc_3.
        boolean flag1, flag2, flag3;
        String filePath = FileUtil.buildFilePathByChdir(alias + "_1", fileSuffix);
        flag1 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
        filePath = FileUtil.buildFilePathByChdir(alias + "_2", fileSuffix);
        flag2 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
        filePath = FileUtil.buildFilePathByChdir(alias + "_3", fileSuffix);
        flag3 = certHandler.updateSM2Pwd(keyEntry, filePath, newPwd);
        return (flag1 && flag2 && flag3);
    }

    /**
     * @param personNo 证书申请人信息（证书申请时的客户号）
     * @param certIp CA地址
     * @param port 端口号
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public ApplyResult sendSmsWithIdentifyCode(String personNo, String certIp, int port)
            throws PNXCertException, NetException {
        // An empty customer number is rejected with C0100126 before any network call.
        if (TextUtils.isEmpty(personNo)) {
            throw new PNXCertException("C0100126");
        }
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        String path = "mbl/toApply.do";
        ConnectParam param = new ConnectParam(certIp, port, path, 0);
        param.setHeaderParams(headerParams);
        // Sends a form-encoded POST to mbl/toApply.do on the given host and port, with the
        // customer number as the single mId field.
        String req = "mId=" + personNo;
        param.setBodyParams(req);
        byte[] json = NetExecutors.getHttpExecutor().execute(param);
        // The raw reply goes through ResponseFactory.getBodey before fastjson maps it onto
        // ApplyResult. A reply whose isSuccess is false becomes C0100127 carrying the server's
        // message.
        String outJson = ResponseFactory.getInstance().getBodey(json);
        ApplyResult applyResult = JSON.parseObject(outJson, ApplyResult.class);
        if (!applyResult.isSuccess()) {
            throw new PNXCertException("C0100127", applyResult.getMessage());
        }
        return applyResult;
    }

    /**
     * 生成SM2证书
     *
     * @param credential 证书申请人信息（证书申请时的客户号-用户名）
     * @param pwd 证书密码
     * @param gatewayIp 网关IP
     * @param gatewayPort 网关端口
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean genSM2Cert(String credential, String pwd, String gatewayIp, int gatewayPort)
            throws PNXCertException, NetException {
        reset();
        int keySize = 1024;
        P10RequestData p10Data = null;
        boolean flag = false, opflag = false;
        String p10alias = null;
        CertResponse certRep = null;
        try {
            // The password is set on the handler before the signing request, and with it the key,
            // is generated by genSM2P10.
            certHandler.setPrivateKeyPassWord(pwd);
            p10Data = genSM2P10(credential, keySize);
            String p10 = p10Data.getP10Request();
            // The alias is the Base64 SHA-1 digest of the request's public key. Once it is
            // non-null, the finally block treats any unfinished run as needing cleanup.
            p10alias = genP10Alias(p10);
            MLog.i("p10alias", "sm2 p10alias:" + p10alias);
            // opflag becomes true once the request exists. It is passed on so the verification and
            // save steps treat each response as a newly applied certificate, which requires and
            // decodes the encrypted private key.
            opflag = true;
            // The same request string is sent in both the signing and encryption request fields.
            CertReturnResult returnResult = requestCertsFromCA(credential, p10, p10, gatewayIp, gatewayPort);
            CertResponse[] certResponses = returnResult.getArray();
            for (CertResponse currentResponse : certResponses) {
                // 响应校验失败时返回false，由finally清理已生成的证书
                if (verfiyCertResponseFail(currentResponse, "SM2", opflag)) {
                    return false;
                }
                // Every response is saved against the same CKID and alias. certRep keeps the last
                // response handled, and its old serial number drives the replacement step in
                // finally.
                String ckid = p10Data.getCKID();
                certRep = currentResponse;
                saveSM2Cert(currentResponse, p10alias, pwd, ckid, opflag);
            }
            flag = true;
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
            // A PKIException keeps its own code and description, falling back to C1111111 and the
            // exception text when either is empty. Other exceptions become C0100103.
            if (e instanceof PKIException) {
                String errCode = ((PKIException) e).getErrCode();
                if (TextUtils.isEmpty(errCode)) {
                    errCode = "C1111111";
                }

                String errMsg = ((PKIException) e).getErrDesc();
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = e.toString();
                }

                throw new PNXCertException(errCode, errMsg, e);
            }
            throw new PNXCertException("C0100103", e);
        } finally {
            // An unfinished run (exception or failed verification) after the alias exists removes
            // the generated key: by CKID for a hard handler, by alias otherwise. certRep is only
            // set after the alias exists, so the else branch runs only after success, deleting the
            // certificate named by the old serial number so a renewal leaves only the new one.
            if (!flag && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    if (p10Data != null) {
                        deleteExistCert(p10Data.getCKID());
                    }
                } else {
                    deleteExistCert(p10alias);
                }
            } else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                delOldCert(certRep.getOldCertSn());
            }
        }
        return flag;
    }

    /**
     * 生成RSA证书
     *
     * @param credential 证书申请人信息（证书申请时的客户号-用户名）
     * @param pwd 证书密码
     * @param gatewayIp 网关IP
     * @param gatewayPort 网关端口
     * @param keySize RSA秘钥大小
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean genRSACert(String credential, String pwd, String gatewayIp, int gatewayPort, int keySize)
            throws PNXCertException, NetException {
        String p10alias = null;
        boolean flag = false, opflag = false;
        P10RequestData p10req = null;
        JKeyPair keyPair = null;
        CertResponse certRep = null;
        try {
            // Same flow as genSM2Cert, but with an RSA request of the given key size. Unlike
            // genSM2Cert, a PKIException is not unpacked here and becomes C0100103 like any other
            // exception.
            MLog.i("CertSize", "keySize:" + keySize);
            certHandler.setPrivateKeyPassWord(pwd);
            p10req = genRSAP10(credential, keySize);
            String p10Str = p10req.getP10Request();
            p10alias = genP10Alias(p10Str);
            MLog.e("p10alias", p10alias);
            opflag = true;
            CertReturnResult returnResult = requestCertsFromCA(credential, p10Str, p10Str, gatewayIp, gatewayPort);
            CertResponse[] certResponses = returnResult.getArray();
            for (CertResponse currentResponse : certResponses) {
                // 响应校验失败时返回false，由finally清理已生成的证书
                if (verfiyCertResponseFail(currentResponse, "RSA", opflag)) {
                    return false;
                }
                String ckid = p10req.getCKID();
                certRep = currentResponse;
                saveRSACert(currentResponse, p10alias, ckid, opflag, keyPair);
            }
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
            // Cleanup mirrors genSM2Cert: the generated key is removed by CKID on a hard handler
            // or by alias otherwise, and after success the replaced certificate is deleted.
            if (!flag && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    if (p10req != null) {
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    deleteExistCert(p10alias);
                }
            } else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                delOldCert(certRep.getOldCertSn());
            }
        }
        return flag;
    }

    /**
     * 生成SM2 P10请求数据
     * 
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param keySize 证书秘钥长度
     * @return
     */
    private P10RequestData genSM2P10(String credential, int keySize) throws PNXCertException {
        // The subject is built and validated first, so an empty credential fails with C0100102
        // before the handler generates any key.
        String subject = createSubject(credential);
        try {
            // A PNXCertException from the handler passes through, and anything else becomes
            // C0100107.
            P10RequestData requestData = certHandler.genP10Request(subject, "SM2", keySize);
            return requestData;
        } catch (PNXCertException e) {
            MLog.e("genSM2P10", "generate SM2 P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genSM2P10", "generate SM2 P10 requestData Exception", e);
            throw new PNXCertException("C0100107", e);
        }

    }

    /**
     * 生成RSA P10请求数据
     * 
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param keySize 证书秘钥长度
     * @param pwd 证书密码
     * @return
     */
    private P10RequestData genRSAP10(String credential, int keySize, String pwd) throws PNXCertException {
        try {
            P10RequestData requestData = certHandler.genP10RequestWithSubject(credential, "RSA",
                    keySize, pwd);
            return requestData;
        } catch (PNXCertException e) {
            MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genRSAP10", "genRSAP10 RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
    }

    /**
     * 保存RSA证书
     * 
     * @param certResp 从业务服务器获取的签名证书
     * @param p10alias 签名证书别名
     * @param ckid 证书的CKID
     * @throws Exception
     */
    private void saveRSACert(CertResponse certResp, String p10alias, String ckid, boolean opflag, JKeyPair keyPair)
            throws Exception {
        // Among the certificates in the main P7B, this looks for the one whose public-key digest
        // equals p10alias, that is, the certificate issued for the key just generated. A null or
        // empty result saves nothing and throws nothing.
        X509Cert[] certs = getP7bCert(certResp, false);
        if (certs != null && certs.length > 0) {
            for (int i = 0; i < certs.length; i++) {
                String certalias = getSoftAlias(certs[i].getPublicKey());
                // A non-matching certificate is skipped unless it is the last one, in which case
                // nothing matched and C0100113 is thrown. Example: with three certificates where
                // only the second matches, saving happens at i = 1; with none matching, the throw
                // happens at i = 2.
                if (!p10alias.equals(certalias)) {
                    if (i == certs.length - 1) {
                        throw new PNXCertException("C0100113", new Exception());
                    } else {
                        continue;
                    }
                } else {
                    // When a companion P7B is present, the companion whose subject equals the
                    // matched certificate's subject is saved with it through saveDoubleCert. The
                    // encrypted session key, its algorithm and the encrypted private key from the
                    // response go along with it.
                    if (certResp.getDoubleP7b() != null && !certResp.getDoubleP7b().isEmpty()) {
                        X509Cert[] doubleCerts = getP7bCert(certResp, true);
                        for (X509Cert doubleCert : doubleCerts) {
                            if (certs[i].getSubject().equals(doubleCert.getSubject())) {
                                certHandler.saveDoubleCert(ckid, certs[i], doubleCert,
                                        certResp.getDoubleEncryptedSessionKey(), certResp.getSessionKeyAlg(),
                                        certResp.getDoubleEncryptedPrivateKey(), opflag, keyPair);
                                return;
                            }
                        }
                        // No companion with the same subject: the method throws C0100113 when this
                        // was the last certificate, otherwise the loop moves on to the next one.
                        if (i == certs.length - 1) {
                            throw new PNXCertException("C0100113", new Exception());
                        }
                    } else {
                        // With no companion P7B, only the matched certificate is saved under the
                        // CKID, and the method returns.
                        certHandler.saveCert(ckid, certs[i]);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 生成RSA P10请求数据
     * 
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param keySize 证书秘钥长度
     * @return
     */
    private P10RequestData genRSAP10(String credential, int keySize) throws PNXCertException {
        // Same as genSM2P10, but asks the handler for an RSA key of keySize bits. Failures other
        // than a PNXCertException become C0100108.
        String subject = createSubject(credential);
        try {
            P10RequestData requestData = certHandler.genP10Request(subject, "RSA", keySize);
            return requestData;
        } catch (PNXCertException e) {
            MLog.e("genRSAP10", "PNXCertException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("genRSAP10", "generate RSA P10 requestData Exception", e);
            throw new PNXCertException("C0100108", e);
        }
    }

    /**
     * 生成P10别名(软证书)
     * 
     * @param p10 PKCS#10请求消息
     */
    private String genP10Alias(String p10) throws PNXCertException {
        try {
            // Parses the PKCS#10 text, takes its public key and returns the Base64 SHA-1 digest of
            // the key bytes. getSoftAlias computes the same value from a certificate's key, which
            // is how saveSM2Cert and saveRSACert find the certificate issued for this request.
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
            PKCS10 pKCS10Parser = new PKCS10(session);
            pKCS10Parser.load(p10.getBytes());
            JKey key = pKCS10Parser.getPubKey();
            Mechanism mech = new Mechanism("SHA1");
            byte[] dig = session.digest(mech, key.getKey());
            return new String(Base64.encode(dig));
        } catch (PKIException e) {
            MLog.e("genP10Alias", "generate P10 pubkey digest PKIException", e);
            throw new PNXCertException("C0100109", e);
        }

    }

    /**
     * 生成证书主题
     * 
     * @param credential 用户标识(客户号)
     * @return 证书主题
     */
    private String createSubject(String credential) throws PNXCertException {
        // A null or empty credential is rejected with C0100102.
        if (CommonUtil.isEmpty(credential)) {
            throw new PNXCertException("C0100102");
        }
        MLog.i("cert Credential", credential);
        String custom = ",C=CN";
        // The subject is assembled from CN=, the credential and the fixed suffix ,C=CN, in that
        // order.
        String subject = CommonUtil.buildString("CN=", credential, custom);
        return subject;
    }

    /**
     * 删除存在的证书
     * 
     * @param alias 别名
     */
    public void deleteExistCert(String alias) {
        try {
            // Best-effort removal used by enrolment cleanup and delOldCert. It tries the SM2 files
            // first, then the handler, and only logs failures, so a caller's own result or
            // exception from the finally block is not replaced.
            if (deleteSM2Cert(alias)) {
                MLog.i("deleteCert", "alias:" + alias + ",del sm2 soft cert success");
                return;
            } else {
                certHandler.delKeyEntry(alias);
                MLog.i("deleteCert", "alias:" + alias + ",del hard cert success");
                return;
            }
        } catch (Exception e) {
            MLog.e(TAG, "deleteCert exception", e);
        }
    }

    /**
     * 通过对移动设备附属信息转换生成成员map
     *
     * @param androidAttrMap
     * @return
     * @throws PNXCertException
     */
    private Map<String, String> getAndroidAttrMap(Map<CertAndroidAttrEnum, String> androidAttrMap)
            throws PNXCertException {
        // A null input map yields null rather than an empty map.
        if (androidAttrMap != null) {
            Map<String, String> mcsCertMap = new HashMap<String, String>();
            for (Map.Entry<CertAndroidAttrEnum, String> entry : androidAttrMap.entrySet()) {
                // Enum keys are replaced by their attribute strings. deviceType must be among
                // them, otherwise C0100125 is thrown.
                mcsCertMap.put(entry.getKey().getAttr(), entry.getValue());
            }
            if (!mcsCertMap.containsKey("deviceType")) {
                throw new PNXCertException("C0100125");
            }
            try {
                // deviceID always comes from the context and replaces any value already stored
                // under that key. If reading it fails, an empty string is stored instead.
                mcsCertMap.put("deviceID", context.getDevIDFilter());
            } catch (Exception e) {
                MLog.e("getAndroidAttrMap", "getAndroidAttrMap exception", e);
                mcsCertMap.put("deviceID", "");
            }
            return mcsCertMap;
        }
        return null;
    }

    /**
     * 删除旧证书
     * 
     * @param serialNum 证书序列号
     */
    private void delOldCert(String serialNum) {
        try {
            // Reloads the full list (keystore entries plus SM2 files) and deletes the first entry
            // whose string serial number equals serialNum, ignoring case; for example, 0a1b
            // matches 0A1B. At most one certificate is removed.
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
            // Listing failures are only logged, so a renewal that has already succeeded is not
            // reported as failed.
            MLog.e("delOldCert", "PNXCertException", e);
        }

    }

    /**
     * 从CA获取新证书
     *
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param p10 PKCS#10请求消息（签名用）
     * @param envP10 PKCS#10请求消息（加密用）
     * @param gatewayIp 网关IP
     * @param gatewayPort 网关端口号
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    private CertReturnResult requestCertsFromCA(String credential, String p10, String envP10, String gatewayIp,
            int gatewayPort) throws PNXCertException, NetException {
        // The form body carries the credential, the signing request and the encryption request as
        // mCode, p10 and double10. All four request methods post to mbl/applyAndDownload.do and
        // differ only in the fields they send.
        String req = "mCode=" + credential + "&p10=" + p10 + "&double10=" + envP10;
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);

        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "mbl/applyAndDownload.do", 0);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        CertReturnResult certReturnResult = JSON.parseObject(outJson, CertReturnResult.class);
        // A non-success reply becomes C0100103 with the server's message; a successful one is
        // returned for the caller to walk through getArray.
        if (certReturnResult.isSuccess()) {
            return certReturnResult;
        } else {
            throw new PNXCertException("C0100103", certReturnResult.getMessage());
        }

    }

    /**
     * 检查从CA返回的证书是否有错
     * 
     * @param reponse 签名证书和加密证书响应信息
     * @param algType 证书算法类型
     * @param isNewCert 是否为从业务服务器申请的新证书
     * @return true，有错；false没有错
     */
    public boolean verfiyCertResponseFail(CertResponse reponse, String algType, boolean isNewCert) {
        String p7b = reponse.getP7b();
        String doubleP7b = reponse.getDoubleP7b();
        // A missing main P7B is always an error.
        if (CommonUtil.isEmpty(p7b)) {
            // Failures are reported through setErrorCode on the manager as well as through the
            // true return value.
            setErrorCode("C0100105");
            return true;
        }
        // When a companion P7B is present and the certificate is new, RSA needs the encrypted
        // session key, its algorithm and the encrypted private key, while any other algorithm
        // needs only the encrypted private key. Without a companion, or for a certificate that is
        // not new, these fields are not checked.
        if (!CommonUtil.isEmpty(doubleP7b)) {
            if ("RSA".equals(algType)) { // 当前是否为RSA算法
                if (isNewCert) {
                    if (CommonUtil.isEmpty(reponse.getDoubleEncryptedSessionKey())
                            || CommonUtil.isEmpty(reponse.getSessionKeyAlg())
                            || CommonUtil.isEmpty(reponse.getDoubleEncryptedPrivateKey())) {
                        setErrorCode("C0100105");
                        return true;
                    }
                }
            } else {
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

    /**
     * 保存SM2证书
     *
     * @param certResp 从业务服务器获取的电子证书
     * @param p10alias 电子证书别名
     * @param pwd 电子证书密码
     * @param ckid 电子证书的CKID
     * @param opflag 为true时解码响应中的加密私钥并随证书保存
     * @throws Exception
     */
    private void saveSM2Cert(CertResponse certResp, String p10alias, String pwd, String ckid, boolean opflag)
            throws Exception {
        // Certificates whose digest differs from p10alias are skipped. If none matches, the method
        // returns without saving or throwing.
        X509Cert[] certs = getP7bCert(certResp, false);
        for (X509Cert cert : certs) {
            String certalias = getSoftAlias(cert.getPublicKey());
            if (!p10alias.equals(certalias)) {
                continue;
            } else {
                // With a companion P7B, the companion with the same subject is saved together with
                // the signing certificate. If no companion has that subject, the method returns
                // without saving anything.
                if (certResp.getDoubleP7b() != null && !certResp.getDoubleP7b().isEmpty()) { // 判断是否有样式证书
                    X509Cert[] doubleCerts = getP7bCert(certResp, true);// 获取证书列表
                    for (X509Cert doubleCert : doubleCerts) { // 匹配签名证书和加密证书
                        if (cert.getSubject().equals(doubleCert.getSubject())) {
                            MLog.i("DoubleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                            byte[] encryptedPrivateKey = null;
                            // The encrypted private key is Base64-decoded only for a new
                            // certificate; otherwise the handler receives null.
                            if (opflag) {
                                encryptedPrivateKey = Base64.decode(certResp.getDoubleEncryptedPrivateKey());
                            }
                            certHandler.saveSM2DoubleCert(ckid, cert, doubleCert, encryptedPrivateKey, pwd, p10alias,
                                    opflag);
                            return;
                        }
                    }
                    return;
                } else {
                    MLog.i("signleCert", "create subject=>" + cert.getSubject() + ",cert ing");
                    // A single certificate is saved with the password and alias, then the loop
                    // stops at the first match.
                    certHandler.saveSM2Cert(ckid, cert, pwd, p10alias, opflag);
                    break;
                }
            }
        }
    }

    /**
     * 将p7b证书字符串解析为X509Cert数组
     * 
     * @param certResp 从CA获取的证书信息
     * @param isDouble 是否获取双证书
     * @return X509Cert 证书
     */
    private X509Cert[] getP7bCert(CertResponse certResp, boolean isDouble) throws PKIException {
        String p7b = null;
        // Picks either the companion or the main P7B text and parses its bytes into certificates.
        // A null field would throw on getBytes, which is why the companion is requested only after
        // its own null/empty check.
        if (isDouble) {
            p7b = certResp.getDoubleP7b();
        } else {
            p7b = certResp.getP7b();
        }
        P7B p7BParser = new P7B();
        X509Cert[] certs = p7BParser.parseP7b(p7b.getBytes());
        return certs;

    }

    /**
     * 获取软证书别名
     * 
     * @param key 证书公钥/私钥
     * @return String 别名
     */
    private String getSoftAlias(JKey key) throws Exception {
        try {
            // Opens a JSOFT_LIB session and digests the certificate key with SHA-1, giving the
            // same 28-character Base64 alias genP10Alias derives from the request.
            Session session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
            Mechanism mech = new Mechanism("SHA1");
            byte[] dig = session.digest(mech, key.getKey());
            return new String(Base64.encode(dig));
        } catch (PKIException e) {
            MLog.e("getSoftAlias", "generate Cert pubkey digest PKIException", e);
            // Digest failures map to C0100109, as in genP10Alias and getAlias.
            throw new PNXCertException("C0100109", e);
        }

    }

    /**
     * 生成证书
     *
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param pwd 证书密码信息
     * @param gatewayIp 网关IP信息
     * @param gatewayPort 网关端口号信息
     * @param rsaKeySize RSA证书秘钥长度
     * @param certType 证书申请类型
     * @return
     * @throws PNXCertException
     * @throws NetException
     */
    public boolean genCerts(String credential, String pwd, String gatewayIp, int gatewayPort, int rsaKeySize,
            String certType) throws PNXCertException, NetException {
        reset();
        // An SM2 request with a 256-bit key and an RSA request with rsaKeySize are always both
        // generated, whatever certType asks for, before the gateway is called.
        int sm2KeySize = 256;
        P10RequestData p10Data = null;
        boolean flag = false;
        String p10alias = null;
        CertResponse certRep = null;

        CertReturnResult returnResult = new CertReturnResult();
        String p10aliasRsa = null;
        P10RequestData p10req = null;
        JKeyPair keyPair = null;
        try {
            certHandler.setPrivateKeyPassWord(pwd);
            p10Data = genSM2P10(credential, sm2KeySize);
            String p10 = p10Data.getP10Request();
            p10alias = genP10Alias(p10);
            MLog.i("p10alias", "sm2 p10alias:" + p10alias);

            p10req = genRSAP10(credential, rsaKeySize);
            String p10Str = p10req.getP10Request();
            // The RSA alias is kept separately so RSA responses are matched to the RSA key and the
            // finally block can remove it.
            p10aliasRsa = genP10Alias(p10Str);

            MLog.e("p10alias", p10alias);
            // certType picks the fields sent: RSA-SM2 sends both request sets, while RSA and SM2
            // send one each. certType must be non-null, since equals is called on it.
            if (certType.equals("RSA-SM2")) {
                returnResult = requestCertsFromCA(credential, p10Str, p10Str, p10,
                        p10, gatewayIp, gatewayPort);
            } else if (certType.equals("RSA")) {
                returnResult = requestRSACertsFromCA(credential, p10Str, p10Str, gatewayIp, gatewayPort);
            } else if (certType.equals("SM2")) {
                returnResult = requestSM2CertsFromCA(credential, p10, p10,
                        gatewayIp, gatewayPort);
            }
            CertResponse[] certResponses = returnResult.getArray();
            for (CertResponse currentResponse : certResponses) {
                certRep = currentResponse;
                // Each response is routed by its type field: SM2 responses are matched against the
                // SM2 alias and CKID, RSA responses against the RSA ones, and any other type is
                // ignored. Both are saved as new certificates, with opflag true.
                if (certRep.getType().equals("SM2")) {
                    saveSM2Cert(certRep, p10alias, pwd, p10Data.getCKID(), true);
                } else if (certRep.getType().equals("RSA")) {
                    saveRSACert(certRep, p10aliasRsa, p10req.getCKID(), true, keyPair);
                }
            }
            flag = true;
            return flag;
        } catch (PNXCertException e) {
            MLog.e("RSA-SM2", "request SM2 cert PNXCertException", e);
            throw e;
        } catch (NetException e) {
            MLog.e("RSA-SM2", "request SM2 cert NetException", e);
            throw e;
        } catch (PNXClientException e) {
            MLog.e("RSA-SM2", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("RSA-SM2", "request SM2 cert Exception", e);
            if (e instanceof PKIException) {
                String errCode = ((PKIException) e).getErrCode();
                if (TextUtils.isEmpty(errCode)) {
                    errCode = "C1111111";
                }
                String errMsg = ((PKIException) e).getErrDesc();
                if (TextUtils.isEmpty(errMsg)) {
                    errMsg = e.toString();
                }
                throw new PNXCertException(errCode, errMsg, e);
            }
            throw new PNXCertException("C0100103", e);
        } finally {
            // Both an SM2 and an RSA key may have been requested, so cleanup removes whichever
            // exist. It runs once the SM2 alias was derived.
            if (!flag && p10alias != null) {
                if (certHandler instanceof HardHandler) {
                    if (p10Data != null) {
                        deleteExistCert(p10Data.getCKID());
                    }
                    if (p10req != null) {
                        deleteExistCert(p10req.getCKID());
                    }
                } else {
                    deleteExistCert(p10alias);
                    if (p10aliasRsa != null) {
                        deleteExistCert(p10aliasRsa);
                    }
                }
            } else if (certRep != null && !TextUtils.isEmpty(certRep.getOldCertSn())) {
                delOldCert(certRep.getOldCertSn());
            }
        }
    }

    /**
     * 从CA获取新证书
     *
     * @param credential 证书申请人信息（证书申请时的客户号）
     * @param p10_RSA PKCS#10请求消息（RSA证书签名用）
     * @param envP10_RSA PKCS#10请求消息（RSA证书加密用）
     * @param p10_SM2 PKCS#10请求消息（SM2证书签名用）
     * @param envP10_SM2 PKCS#10请求消息（SM2证书加密用）
     * @param gatewayIp 网关IP
     * @param gatewayPort 网关端口号
     * @return CertReturnResult 证书结果
     * @throws PNXCertException
     * @throws NetException
     */
    private CertReturnResult requestCertsFromCA(String credential, String p10_RSA, String envP10_RSA, String p10_SM2,
            String envP10_SM2, String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Sends both algorithms' requests in one form body, using fields prefixed with sm2_ and
        // rsa_.
        String req = "mCode=" + credential + "&sm2_p10=" + p10_SM2 + "&sm2_double10=" + envP10_SM2 + "&rsa_p10="
                + p10_RSA + "&rsa_double10=" + envP10_RSA;
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "mbl/applyAndDownload.do", 0);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        CertReturnResult certReturnResult = JSON.parseObject(outJson, CertReturnResult.class);
        // As with the single-request variant, a non-success reply becomes C0100103 with the
        // server's message.
        if (certReturnResult.isSuccess()) {
            return certReturnResult;
        } else {
            throw new PNXCertException("C0100103", certReturnResult.getMessage());
        }

    }

    /**
     * 从CA获取RSA证书
     * 
     * @return CertReturnResult 证书结果
     * @throws PNXCertException
     * @throws NetException
     */
    private CertReturnResult requestRSACertsFromCA(String credential, String p10_RSA, String envP10_RSA,
            String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Only the rsa_ fields are sent, so the reply is expected to carry RSA responses only.
        String req = "mCode=" + credential + "&rsa_p10=" + p10_RSA + "&rsa_double10=" + envP10_RSA;
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "mbl/applyAndDownload.do", 0);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        CertReturnResult certReturnResult = JSON.parseObject(outJson, CertReturnResult.class);
        if (certReturnResult.isSuccess()) {
            return certReturnResult;
        } else {
            throw new PNXCertException("C0100103", certReturnResult.getMessage());
        }

    }

    /**
     * 从CA获取SM2证书
     * 
     * @return CertReturnResult 证书结果
     * @throws PNXCertException
     * @throws NetException
     */
    private CertReturnResult requestSM2CertsFromCA(String credential, String p10_SM2, String envP10_SM2,
            String gatewayIp, int gatewayPort) throws PNXCertException, NetException {
        // Only the sm2_ fields are sent, so the reply is expected to carry SM2 responses only.
        String req = "mCode=" + credential + "&sm2_p10=" + p10_SM2 + "&sm2_double10=" + envP10_SM2;
        MLog.i("requestCertsFromCA", "RequestCertsFromCA INPARAM:" + req);
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        ConnectParam param = new ConnectParam(gatewayIp, gatewayPort, "mbl/applyAndDownload.do", 0);
        param.setHeaderParams(headerParams);
        param.setBodyParams(req);
        byte[] retJson = NetExecutors.getHttpExecutor().execute(param);
        String outJson = ResponseFactory.getInstance().getBodey(retJson);
        CertReturnResult certReturnResult = JSON.parseObject(outJson, CertReturnResult.class);
        if (certReturnResult.isSuccess()) {
            return certReturnResult;
        } else {
            throw new PNXCertException("C0100103", certReturnResult.getMessage());
        }

    }

}
