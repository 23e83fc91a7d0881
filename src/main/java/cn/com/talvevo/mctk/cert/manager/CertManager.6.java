package cn.com.talvevo.mctk.cert.manager;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * 证书管理类
 */
public class CertManager extends BaseManager {

	private String TAG = getClass().getSimpleName();

	private static Object object_lock = new Object();

	ICertHandler certHandler = null;
	
	/**
	 * 将keystorage中的证书信息转换为证书对象
	 * 
	 * @param entry
	 *            keystorage中保存的证书信息
	 * @return 证书对象
	 */
	private CertEntry tranceKeyEntry(cn.com.talvevo.ida.util.pki.keystore.KeyEntry entry) {
		CertEntry certEntry = new CertEntry();
			certEntry.setAilas(entry.getAilas());
			setCertEntry(certEntry, entry.getCert());
		// A failed encryption-certificate lookup is only logged, and the entry is returned without
		// it.
		if (certHandler instanceof HardHandler) {
			// 获取加密证书
			try {
				cn.com.talvevo.ida.util.pki.keystore.KeyEntry keyEntry = ((HardHandler) certHandler).getPublicEncKeyEntry(certEntry.getAilas());
				if (keyEntry != null) {
					certEntry.setBase64EncCert(new String(Base64.encode(keyEntry.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "HardHandler tranceKeyEntry", e);
			}
		} else if (certHandler instanceof SoftHandler) {
			try {
				// The soft store keeps the encryption certificate under the signing alias plus
				// "_dle", the alias importDoubleP12 writes. The hard handler is asked with the
				// plain alias.
				cn.com.talvevo.ida.util.pki.keystore.KeyEntry keyEntry = ((SoftHandler) certHandler).getPublicEncKeyEntry(certEntry.getAilas()+"_dle");
				if (keyEntry != null && keyEntry.getCert() != null) {
					certEntry.setBase64EncCert(new String(Base64.encode(keyEntry.getCert().getEncoded())));
				}
			} catch (Throwable e) {
				MLog.e(TAG, "SoftHandler tranceKeyEntry", e);
			}
		}
		// The key type is "SM2" when the public key type starts with "SM", otherwise "RSA". If
		// reading the type throws, keyType stays unset.
		try{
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
		certEntry.setExpireFlag(differentDaysByMillisecond(certEntry.getNotAfter()));
		try {
			certEntry.setBase64Cert(new String(Base64.encode(cec.getEncoded())));
		} catch (PKIException e) {
			MLog.e("setCertEntry", "PKIException", e);
		}
	}

	/**
	 * Returns "" for a null date, "2" once expired, "3" within 30 days of expiry (inclusive), else
	 * "1". For example, 10 days left gives a diff of about 864,000,000 ms, which is at most the
	 * threshold, so "3".
	 */
	public String differentDaysByMillisecond(Date expireDate) {
		if (expireDate == null) {
			return "";
		}
		// 比较expireDate是否过期
		Date date1 = new Date();
		// 30L makes the product a long: 30*24*60*60*1000 = 2,592,000,000 ms, which would overflow
		// int arithmetic.
		long thresholdValue=30L*24*60*60*1000;//默认为30天
		long diff2 = expireDate.getTime() - date1.getTime(); // 两个时间差，单位毫秒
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
		// The soft library is initialized before the session is opened. The alias is the Base64 of
		// the 20-byte SHA1 of the public key, which is 28 characters.
		try {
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
		// The library is not initialized here, so JSOFT_LIB must already have been initialized.
		try {
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
			Mechanism mech = new Mechanism("SHA1");
			byte[] dig = session.digest(mech, pubkey.getKey());
			return new String(Base64.encode(dig));
		} catch (PKIException e) {
			MLog.e("getSoftAlias", "generate Cert pubkey digest PKIException", e);
			throw new PNXCertException("C0100109", e);
		}
	}

	/**
	 * An empty credential is rejected with C0100102. Otherwise the subject is
	 * "CN=<credential>,C=CN".
	 */
	private String createSubject(String credential) throws PNXCertException {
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
	
	/**
	 * Every failure is only logged, so callers get no signal if deletion fails.
	 */
	public void deleteExistCert(String alias){
		try{
			if(deleteSM2Cert(alias)){
				MLog.i("deleteCert", "alias:"+alias+",del sm2 soft cert success");
			}else{
				certHandler.delKeyEntry(alias);
				MLog.i("deleteCert", "alias:"+alias+",del hard cert success");
			}
		}catch(Exception e){
			MLog.e(TAG, "deleteCert exception", e);
		}
	}

	/**
	 * Returns false only when neither a .p12 nor split files exist for sn, so callers fall back to
	 * certHandler. If either form exists, deletion goes ahead and the result is true.
	 */
	private boolean deleteSM2Cert(String sn) throws PNXCertException {
		String p12filePath = FileUtil.buildFilePathByChdir(sn, ".p12");
		if (FileUtil.isFileExist(p12filePath)) {
		}else if(!CertFileUtil.isSm2SplitFileExists(sn)){
			return false;
		}
		String cerfilePath = FileUtil.buildFilePathByChdir(sn, ".cer");
		// The .cer is removed before knowing which storage form is present. The file delete is
		// also attempted when no .cer exists.
		FileUtil.deleteFile(cerfilePath);
		boolean isSuc = false;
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
		if (isSuc) {
			// 是否有对应的双证证书
			String p12filePath_double = FileUtil.buildFilePathByChdir(sn, ".doublep12");
			String cerfilePath_double = FileUtil.buildFilePathByChdir(sn,
					".doublecer");
			// The double-certificate .doublecer is removed whether or not a .doublep12 exists.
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
	
	/**
	 * Unlike deleteSM2Cert, only .p12/.cer pairs are handled here. Double files are removed only
	 * when the single .p12 existed.
	 */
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
			if (deleteSM2Cert(alias, password)) {
				resultFlag = true;
			} else {
				resultFlag = certHandler.delKeyEntry(alias, password);
			}
			return resultFlag;

		} catch (PNXCertException e) {
			MLog.e("deleteCert", "deleteCert PNXCertException", e);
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

	/**
	 * The key is loaded with pwd before anything is deleted, so a password that yields no key
	 * entry fails with C0100202 and leaves the files. Returns false when no SM2 file form exists,
	 * so the caller uses certHandler.
	 */
	private boolean deleteSM2Cert(String sn, String pwd) throws PNXCertException, PNXClientException {
		String p12filePath = FileUtil.buildFilePathByChdir(sn, ".p12");
		if (FileUtil.isFileExist(p12filePath)) {
			KeyEntry keyEntry = CertFileUtil.loadSM2KeyEntry(pwd, p12filePath, context, bind);
			if(keyEntry == null){
				throw new PNXCertException("C0100202");
			}
			return deleteSM2Cert(sn);
		} else if(CertFileUtil.isSm2SplitFileExists(sn)){
			KeyEntry keyEntry = CertFileUtil.loadSM2SplitFile(sn, pwd, context, bind);
			if(keyEntry == null){
				throw new PNXCertException("C0100202");
			}
			return deleteSM2Cert(sn);
		}
		return false;
	}
	
	/**
	 * Checks a .p12 file first, then split files, then the handler store, in that order. The
	 * double certificate is updated only after the primary succeeds, and the returned flag is the
	 * result of the last update done.
	 */
	public boolean changeCertPwd(String alias, String oldPwd, String newPwd) throws PNXCertException {
		reset();
		try {
			// 判断是否是SM2证书
			String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
			boolean flag = false;
			if (FileUtil.isFileExist(p12filePath)) {
				KeyEntry keyEntry = null;
				try {
					keyEntry = CertFileUtil.loadSM2KeyEntry(oldPwd, p12filePath, context, bind);
				} catch (Exception e) {
					throw e;
				}
				flag = certHandler.updateSM2Pwd(keyEntry, p12filePath, newPwd);
				if (flag) {
					// 是否存在双证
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
				// 拆分方式存储的sm2证书
				KeyEntry keyEntry = null;
				try {
					keyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind);
				} catch (Exception e) {
					throw e;
				}
				// Split SM2 storage is updated part by part under the ".jit" suffix. The
				// ".doublejit" parts are updated only if all primary parts succeeded.
				flag = updateSM2Pwd(alias, ".jit", newPwd, keyEntry);
				if(flag && CertFileUtil.isSm2SplitFileExists(alias, ".doublejit")){
					KeyEntry enckeyEntry = CertFileUtil.loadSM2SplitFile(alias, oldPwd, context, bind, ".doublejit");
					if(enckeyEntry != null){
						flag = updateSM2Pwd(alias, ".doublejit", newPwd, enckeyEntry);
						MLog.i("changeCertPwd", "sm2doubleSplitpwdcert...dle success");
					}
				}
			} else {
				flag = certHandler.changePassword(alias, oldPwd, newPwd);
			}
			return flag;
		} catch (PNXCertException e) {
			MLog.e("changeCertPwd", "PNXCertException", e);
			throw e;
		} catch (PKIException e) {
			MLog.e("changeCertPwd", "changeCertPwd PKIException", e);
			throw new PNXCertException("C0100401", e);
		} catch (Exception e) {
			MLog.e("changeCertPwd", "changeCertPwd exception", e);
			throw new PNXCertException("C0100402", e);
		}
	}
	
	/**
	 * Parts are named sn_1, sn_2 and sn_3 with the given suffix. All three updates run even if an
	 * earlier one fails, and the result is true only if all three succeed.
	 */
	private boolean updateSM2Pwd(String sn, String fileSuffix, String newPwd, KeyEntry keyEntry) throws Exception{
		boolean flag = false;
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
			KeyEntry keyEntry = certHandler.getKeyEntry(alias, pwd);
			X509Cert x509Cert = keyEntry.getCert();
			String filePath = getPfxCertFilePath(x509Cert);
			// The lock is static, so callers on any instance check and rewrite the same pfx file
			// one at a time. Without it, two callers could interleave isWritePfx and
			// generatePfxFile on one path.
			synchronized (object_lock) {
				MLog.e("jitdev",filePath+","+object_lock);
				if(isWritePfx(filePath, x509Cert, pwd)){
					// The file is written with the same pwd used to open the key entry.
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
	
	/**
	 * Returns false only when the existing file is non-empty, decrypts with pwd and holds exactly
	 * this certificate. A missing or empty file, a wrong password, a different certificate or any
	 * thrown error all mean rewrite.
	 */
	private boolean isWritePfx(String filePath, X509Cert cec, String pwd){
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
			// A wrong password throws here, and the catch then asks for a rewrite.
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

	/**
	 * The file name is the subject CN, "_", then the string serial number, plus the extension. A
	 * CN of "test" with serial "01A2" gives "test_01A2.pfx".
	 */
	private String getCertFilePath(X509Cert x509Cert, String fileEXT) {
		StringBuffer filename = new StringBuffer();
		String cn1 = CommonUtil.extractCN(x509Cert.getSubject());
		filename.append(cn1);
		filename.append("_");
		filename.append(x509Cert.getStringSerialNumber());
		return FileUtil.buildFilePathByChdir(filename.toString(), fileEXT);
	}

	public boolean exportP12File(String alias, String filePath, String pwd) throws PNXCertException {
		reset();
		try {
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
			FileInputStream fis = new FileInputStream(filePath);
			importP12(fis, pfxPassword, newPwd);
		} catch (FileNotFoundException e) {
			MLog.e(CommonUtil.buildString("import P12 exception[", "C0100111", "]"), e.toString(), e);
			throw new PNXCertException("C0100111", e);
		}
	}

	/**
	 * SM2 certificates go to pfx storage under the public-key alias. All others have the alias
	 * recorded as RSA and are stored through certHandler, protected by newPwd.
	 */
	protected void importP12(InputStream fis, String pfxPassword, String newPwd) throws PNXCertException {
		try {
			KeyEntry keyEntry = CertFileUtil.loadP12File(fis, pfxPassword.toCharArray());
			X509Cert cec = keyEntry.getCert();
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
	
	/**
	 * Both files are opened with the same pfxPassword. The encryption entry is stored under the
	 * signing alias plus "_dle", which tranceKeyEntry's soft branch reads back.
	 */
	protected void importDoubleP12(InputStream signIS, InputStream encIS,String pfxPassword, String newPwd) throws PNXCertException {
		try {
			KeyEntry keyEntry = CertFileUtil.loadP12File(signIS, pfxPassword.toCharArray());
			X509Cert cec = keyEntry.getCert();
			String alias = getAlias(cec.getPublicKey());
			CertFileUtil.recordCertAlias(alias, "RSA");
			certHandler.setPrivateKeyPassWord(newPwd);
			certHandler.saveKeyCert(keyEntry);
			
			keyEntry = CertFileUtil.loadP12File(encIS, pfxPassword.toCharArray());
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
		pkcs12.generatePfxFile(jprvKey, cert, _password, fileName);
		MLog.e("jitdev",fileName+", exprot success.");
	}

	private void generateSmFile(JKey jprvKey, X509Cert cert, String _password, String filePath)
			throws PKIException, IOException {
		byte[] smbuf = SMFileTool.genSM2FileFromJIT(_password, cert, jprvKey);
		SmSplitFile.genAllSm2File(smbuf, filePath);
	}

	private void generateCertFile(String filePath, byte[] certByte) throws IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		fos.write(certByte);
		fos.close();
		MLog.i("generateCertFile", "filePath:" + filePath + ",sm2 cert证书写入成功");
	}
}
