package cn.com.talvevo.mctk.cert.manager;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertExceptionCodeDec;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.net.GwReponseParse;
import cn.com.talvevo.mctk.cert.net.MessageAssembly;
import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.pojo.CertExportEntry;
import cn.com.talvevo.mctk.cert.pojo.SelfCert;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.net.executor.NetExecutors;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 证书管理实现类
 * 
 */
public class CertManager extends BaseManager {

	/** 当前证书处理器 */
	ICertHandler certHandler = null;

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
		// An empty uniqueSign is rejected with C0100126 before any message is built.
		if (TextUtils.isEmpty(uniqueSign)) {// 唯一标识不能为空
			MLog.e("getselfCertReqXmlByAsy",
					CertExceptionCodeDec.getDec("C0100126"));
			throw new PNXCertException("C0100126");
		}
		String xml = MessageAssembly.appendgetIdentifyCodeRequest(phoneNo, uniqueSign,
				certType, deviceId, androidAttrMap).toString();
		// The name and Service-Type header are both APPLYUSERCERT.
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
		// Only error code "0" counts as success. Any other code is thrown as C0100118, with the
		// server's code and message as the description.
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
		// The SelfCert name and the Service-Type header differ on purpose. They match the path and
		// header pair that getSmsAuthorizeCodeDeal sends synchronously.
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
			KeyEntry keyEntry = queryKeyEntry(alias, pwd);
			byte[] sm = SMFileTool.genSM2FileFromJIT(pwd, keyEntry.getCert(),
					keyEntry.getKey());
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(sm);
			fos.close();
			return true;
		} catch (PNXCertException e) {
			MLog.e("exportSm2P12File", "PNXCertException", e);
			// A PNXCertException keeps its own error code. Any other exception becomes C0100106.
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
			// The order of checks decides the format. A double certificate wins over split files,
			// and split signing plus encryption files win over a single split file.
			if (CertFileUtil.isSm2DoubleCert(alias)) {
				// 双证文件申请
				String p12 = String.format("%s%s", alias, ".sm2");
				String doublep12 = String.format("%s%s%s", alias, "_dle",
						".sm2");
				// 签名证书
				KeyEntry keyEntry = queryKeyEntry(alias, pwd);
				byte[] signSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());
				// 加密证书,先解密获取密钥对再转换
				String encp12filePath = FileUtil.buildFilePathByChdir(alias,
						".doublep12");
				// The encryption key pair is read from the alias's .doublep12 file, not from the
				// keystore used for the signing certificate.
				keyEntry = CertFileUtil.loadSM2KeyEntry(pwd, encp12filePath,
						context, bind);
				byte[] envSm = SMFileTool.genSM2FileFromJIT(pwd,
						keyEntry.getCert(), keyEntry.getKey());

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(bos);
				// Entry names follow the alias. For alias "abc" the archive holds "abc.sm2"
				// (signing) and "abc_dle.sm2" (encryption).
				zipOut.putNextEntry(new ZipEntry(p12));
				zipOut.write(signSm);
				zipOut.putNextEntry(new ZipEntry(doublep12));
				zipOut.write(envSm);
				zipOut.close();
				// The bytes are taken only after zipOut.close(), because close writes the
				// archive's central directory.
				certEntry.setData(bos.toByteArray());
				bos.close();
				certEntry.setSuffix("doublesm2");
				return certEntry;
			}

			// 是否存在签名和加密的碎片化sm2证书文件
			if (CertFileUtil.isSm2AllSplitFileExists(alias)) {
				// 碎片化数字证书文件申请
				String p12 = String.format("%s%s", alias, ".sm2");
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
			// With no split files at all, export falls back to the keystore through
			// exportSm2P12Byte. That method calls reset() and sets the error code again.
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
				MLog.e("exportRsaCertData", "exportRsaCertData queryKeyEntry", e);
			}
			KeyEntry singleKeyEntry = queryKeyEntry(alias, pwd);
			if (singleKeyEntry == null) {
				throw new PNXCertException("C0100106", "单证解析失败");
			}
			PKCS12 pkcs12 = new PKCS12();
			if (doublekeyEntry != null && singleKeyEntry != null) {
				// 双证存在 签名和加密pfx打包导出
				String pfx = String.format("%s%s",alias,".pfx");  
				String doublepfx = String.format("%s%s",alias,".doublepfx"); 
				// A null pwd throws NullPointerException here. The catch below reports it as
				// C0100106.
				byte[] signSm = pkcs12.generatePfxData(singleKeyEntry.getKey(), singleKeyEntry.getCert(), pwd.toCharArray());
				byte[] envSm = pkcs12.generatePfxData(doublekeyEntry.getKey(), doublekeyEntry.getCert(), pwd.toCharArray());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ZipOutputStream zipOut = new ZipOutputStream(bos);
				// For alias "abc" the archive holds "abc.pfx" (signing) and "abc.doublepfx"
				// (encryption).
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
		// Both entries are opened with the same pfxPassword, so the signing and encryption files
		// must share one password.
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
			// Passing envalias makes setSm2P12 use it instead of the encryption certificate's own
			// public key. The two files then share one alias and differ only by suffix.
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
		// importSm2P12 reads the private key and certificate from SMFileTool, not from its
		// arguments. This parse must come first, and nothing may parse another file in between.
		SMFileTool.parseSMFile(input, pfxPassword);
		X509Cert cert = SMFileTool.getCert();
		String alias = "";
		// A null or empty envalias means the alias is derived from this certificate's own public
		// key.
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
		// In bind mode the password is transformed before it is stored. A failure here is reported
		// as C0100137 instead of the C0100111 used for the rest of the import.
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
			// Any useage other than 1 or 2 leaves both suffixes empty.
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
				// Unlike the other two overloads, this one writes .p12/.doublep12 files and does
				// not call recordCertAlias.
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
			if ("1".equals(bind)) {
				// 绑定模式下对新密码进行加密后再保存
				newPwd = CommonUtil.genPassWord(context, newPwd, bind);
			}
			SMFileTool.parseSMFile(filePath, pfxPassword);
			JKey priKey = SMFileTool.getPrvKey();
			X509Cert cert = SMFileTool.getCert();
			String certSuffix = "";
			String alias = "";
			if (envalias == null || envalias.isEmpty()) {
				alias = getAlias(cert.getPublicKey());
			} else {
				alias = envalias;
			}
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
		// A single-file import is always treated as a signing certificate, stored under the alias
		// derived from its public key.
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
		// For a HardHandler, alias is ignored. The password counts as correct unless
		// setPrivateKeyPassWord throws, and that error is rethrown instead of returning false.
		if (certHandler instanceof HardHandler) {
			try {
				certHandler.setPrivateKeyPassWord(pwd);
			} catch (PNXClientException e) {
				MLog.e("verifyPwd", "PNXCertException", e);
				throw new PNXCertException(e.getErrorCode(), e.getErrorDesc(), e);
			}
			return true;
		}
		// Lookup order: the alias's .p12 file, then split files, then the certificate handler. Any
		// exception from these means a wrong password and returns false.
		String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
		KeyEntry keyEntry = null;
		try {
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
			// certType is compared case-sensitively. Any value other than "RSA" or "SM2" fails
			// with C0100114.
			return getRsaP10WitchCredential(subject, pwd, keySize);
		}
		if ("SM2".equals(certType)) {
			return getSM2P10WitchCredential(subject, pwd);
		}
		throw new PNXCertException("C0100114");
	}

}
