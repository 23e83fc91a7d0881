/*
 * Static helpers for certificate files under the cache directory: SM2 containers stored whole or
 * split into three parts named alias_1 to alias_3 with a .jit or .doublejit suffix, PKCS#12 data,
 * .cer and .doublecer certificates, and public request files. Split-file checks, reads and deletes
 * build paths with the local buildFilePathByChdir, while the double-certificate and
 * certificate-entry helpers use FileUtil's method of the same name. SM2 loaders parse through
 * SMFileTool and then read the certificate and private key back from it, retrying with a second
 * password form when the first parse fails. Loader failures are mapped to PNXCertException or
 * PNXClientException codes.
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class CertFileUtil {
	public static boolean isFileExist(String path){
		File file = new File(path);
		return file.exists();
	}
	/**
	 *
	 * @description 校验证书分片文件是否存在
	 * @param alias
	 * @return
	 * @throws PNXCertException
	 */
	public static boolean isSm2SplitFileVerify(String alias) throws PNXCertException{
		// The single-argument forms default to the .jit suffix.
		return isSm2SplitFileVerify(alias, ".jit");
	}
	/**
	 *
	 * @description 校验证书分片文件是否存在
	 * @param alias
	 * @param fileSuffix jit,doublejit
	 * @return
	 * @throws PNXCertException
	 */
	public static boolean isSm2SplitFileVerify(String alias,String fileSuffix) throws PNXCertException{
		// Checks the three parts in order and throws C0100122 at the first missing one, so this
		// returns true only when all three exist and never returns false.
		MLog.i("FileUtil isSm2SplitFileExists", "alias:"+alias);
		String filePath = buildFilePathByChdir(alias+"_1",fileSuffix);
		verifySm2SplitFile(filePath);

		filePath = buildFilePathByChdir(alias+"_2",fileSuffix);
		verifySm2SplitFile(filePath);

		filePath = buildFilePathByChdir(alias+"_3",fileSuffix);
		verifySm2SplitFile(filePath);
		return true;
	}

	/**
	 *
	 * @description 校验证书分片文件是否存在
	 * @param alias
	 * @param fileSuffix jit,doublejit
	 * @return
	 * @throws PNXCertException
	 */
	public static boolean isSm2SplitFileExists(String alias,String fileSuffix) throws PNXCertException{
		// Returns false only when none of the three parts exists; once any one exists, all three
		// must exist or the verify call throws C0100122. E.g. alias_1.jit and alias_2.jit present
		// with alias_3.jit missing throws instead of returning false.
		if(!isFileExist(buildFilePathByChdir(alias+"_1",fileSuffix))&&
		   !isFileExist(buildFilePathByChdir(alias+"_2",fileSuffix))&&
		   !isFileExist(buildFilePathByChdir(alias+"_3",fileSuffix))){
			MLog.i("FileUtil isSm2SplitFileExists", "alias:"+alias+",fileSuffix:"+fileSuffix+", not exist");
			return false;
		}else{
			MLog.i("FileUtil isSm2SplitFileExists", "alias:"+alias+",fileSuffix:"+fileSuffix+", one of exist");
			isSm2SplitFileVerify(alias,fileSuffix);
			return true;
		}

	}
	/**
	 *
	 * @description 校验证书分片文件是否存在
	 * @param alias
	 * @return
	 * @throws PNXCertException
	 */
	public static boolean isSm2SplitFileExists(String alias) throws PNXCertException{
		return isSm2SplitFileExists(alias, ".jit");
	}
	public static void verifySm2SplitFile(String path) throws PNXCertException{
		if(!isFileExist(path)){
			MLog.e("FileUtil", "path:"+path+"is not exist");
			throw new PNXCertException("C0100122");
		}
	}
	public static String buildFilePathByChdir(String filename,String postfix) {
		// Joins the cache directory, the separator, the name and the suffix, e.g. name abc_1 with
		// .jit gives CACHEDIR/abc_1.jit; the suffix must carry its own dot.
		StringBuffer filePath = new StringBuffer();
		filePath.append(PNXConfigConstant.CACHEDIR);
		filePath.append(File.separator);
		filePath.append(filename);
		filePath.append(postfix);
		return filePath.toString();
	}
	//获取SM2证书密钥项
	public static KeyEntry loadSM2KeyEntry(String pwd,String p12filePath) throws PNXCertException{
		// The argument order here is password then path, the reverse of loadSM2File.
		try{
			return loadSM2File(p12filePath,pwd);
		}catch (PNXCertException e){
			throw e;
		}
	}
	//获取SM2证书密钥项
	public static KeyEntry loadSM2KeyEntry(String pwd, String p12filePath,PnxContext context , String bind) throws PNXCertException, PNXClientException{
		return loadSM2File(p12filePath, pwd, context, bind);
	}
	public  static KeyEntry loadSM2File(String path, String pfxPassword) throws PNXCertException{
		try {
			// SMFileTool keeps the parse result between static calls, so getCert and getPrvKey
			// must follow a successful parse. A null password fails on toString before any
			// parsing.
			SMFileTool.parseSMFile(path, pfxPassword.toString());
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setCert(SMFileTool.getCert());
			keyEntry.setKey(SMFileTool.getPrvKey());
		    return keyEntry;
		} catch (PKIException e) {
			MLog.e("loadSM2File", "May be a wrong password", e);
			throw new PNXCertException("C0100110",e);
		}
	}

	public  static KeyEntry loadSM2File(String path, String pfxPassword,PnxContext context , String bind) throws PNXClientException, PNXCertException{
		boolean isDoublePwd = false;
		String againPwd;
		// With bind equal to "1" the password derived by CommonUtil.genPassWord is tried first and
		// the raw password second; any other bind value, including null, tries the raw password
		// first and the derived one second.
		if("1".equals(bind)){
			againPwd = pfxPassword;
			pfxPassword = CommonUtil.genPassWord(context, pfxPassword, bind);
		}
		else{
			againPwd = CommonUtil.genPassWord(context, pfxPassword, bind);
		}
		try {
			SMFileTool.parseSMFile(path, pfxPassword);
		} catch (Exception e) {
			MLog.i("Parse P12 Cert exception", "May be a wrong password or bind is not match,continue find next p12", e);
			isDoublePwd = true;
		}
		if (isDoublePwd) {
			MLog.i("againP", "op againP:");
			// 换用另一种密码再次尝试
			try {
				SMFileTool.parseSMFile(path, againPwd);
			} catch (PKIException ex) {
				MLog.e("loadSM2File", "May be a wrong password", ex);
				throw new PNXCertException("C0100110",ex);
			}
		}
		// Reads the certificate and key left in SMFileTool by whichever parse succeeded.
		try{
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setCert(SMFileTool.getCert());
			keyEntry.setKey(SMFileTool.getPrvKey());
			return keyEntry;
		}catch (Exception e){
			MLog.e("loadSM2File", "May be a wrong password", e);
			throw new PNXCertException("C0100110",e);
		}
	}

	public static KeyEntry loadSM2SplitFile(String alias,String pfxPassword,PnxContext context , String bind) throws PNXClientException, PNXCertException{
		return loadSM2SplitFile(alias,pfxPassword,context,bind,".jit");
	}

	public static KeyEntry loadSM2SplitFile(String alias,String pfxPassword,PnxContext context , String bind,String fileSuffix) throws PNXCertException,PNXClientException{

		MLog.i("FileUtil loadSM2SplitFile", "alias:"+alias);
		boolean isDoublePwd = false;
		String againPwd;
		// Same password order rule as loadSM2File.
		if("1".equals(bind)){
			againPwd = pfxPassword;
			pfxPassword = CommonUtil.genPassWord(context, pfxPassword, bind);
		}
		else{
			againPwd = CommonUtil.genPassWord(context, pfxPassword, bind);
		}
		byte[] sm1;
		byte[] sm2;
		byte[] sm3;
		// A failure reading any of the three parts, such as a missing file, is reported as
		// C0100123 before any password is tried.
		try {
			sm1 = readfile(buildFilePathByChdir(alias+"_1",fileSuffix));
			sm2 = readfile(buildFilePathByChdir(alias+"_2",fileSuffix));
			sm3 = readfile(buildFilePathByChdir(alias+"_3",fileSuffix));
		} catch (Exception e) {
			throw new PNXClientException("C0100123", e);
		}
		// Parts are joined in the order _1, _2, _3 into one SM2 file image.
		byte[] sm = SmSplitFile.parseSm2SplitFile(sm1, sm2, sm3);
		try {
			SMFileTool.parseSMFile(sm, pfxPassword);
		} catch (Exception e) {
			MLog.e("Parse P12 Cert exception",
					"May be a wrong password or bind is not match,continue find next p12", e);
			isDoublePwd = true;
		}
		if (isDoublePwd) {
			MLog.i("againP", "op againP:");
			try {
				SMFileTool.parseSMFile(sm, againPwd);
			} catch (PKIException ex) {
				MLog.e("Parse P12 Cert exception[C0100110]", "May be a wrong password", ex);
				throw new PNXCertException("C0100110",ex);
			}
		}
		try{
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setCert(SMFileTool.getCert());
			keyEntry.setKey(SMFileTool.getPrvKey());
			return keyEntry;
		}catch (Exception e){
			MLog.e("loadSM2SplitFile", "May be a wrong password", e);
			// Unlike loadSM2File, a failure extracting the entry here is thrown as
			// PNXClientException.
			throw new PNXClientException("C0100110",e);
		}
	}

	//获取p12密钥项
	public static KeyEntry loadP12File(InputStream input,char[] pfxPassword) throws PNXClientException{
		// The stream is read but not closed here, so the caller keeps ownership of it; any
		// PKIException from loading, decrypting or reading the entry becomes C0100110.
		try {
			PKCS12 pKCS12 = new PKCS12();
			pKCS12.load(input);
			pKCS12.decrypt(pfxPassword);
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setCert(pKCS12.getCertificate());
			keyEntry.setKey(pKCS12.getPrivateKey());
			return keyEntry;
		} catch (PKIException e) {
			MLog.e("loadP12File", "InputStream May be a wrong password", e);
			throw new PNXClientException("C0100110",e);
		}
	}

	public static KeyEntry loadP12File(byte[] input,char[] pfxPassword) throws PNXClientException{
		try {
			PKCS12 pKCS12 = new PKCS12();
			pKCS12.load(input);
			pKCS12.decrypt(pfxPassword);
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setCert(pKCS12.getCertificate());
			keyEntry.setKey(pKCS12.getPrivateKey());
			return keyEntry;
		} catch (PKIException e) {
			MLog.e("loadP12File", "May be a wrong password", e);
			throw new PNXClientException("C0100110",e);
		}
	}
	/**
	 * @description  检验jit和doublejit文件是否都存在
	 * @param alias
	 * @return
	 * @throws PNXCertException
	 */
	public static boolean isSm2AllSplitFileExists(String alias) throws PNXCertException{
		// Short-circuits: the .doublejit set is checked only when the .jit set exists, and a
		// partial set of either suffix throws C0100122 instead of returning false.
		return isSm2SplitFileExists(alias,".jit")&&isSm2SplitFileExists(alias,".doublejit");
	}

	public static byte[] readfile(String filename) throws Exception {
		RandomAccessFile f = new RandomAccessFile(filename, "r");
		// The buffer is sized from the file length, so one read call fills the array with the
		// whole file.
		byte[] ret = new byte[(int) f.length()];
		f.read(ret);
		f.close();
		return ret;
	}
	public static List<PubFileVo> getPubFileContent(String filePath,String filterFileNameExt) {
		List<PubFileVo> pubList = new ArrayList<PubFileVo>();
		// Each file that fails to read is logged and left out, so the list can be shorter than the
		// file array.
		File[] pubFile = FileUtil.loadFilesByEXT(filePath, filterFileNameExt);
		for (File file : pubFile) {
			try {
				pubList.add(getPubFileAttbute(file));
			} catch (Exception e) {
				MLog.e("getPubFileContent", "getPubFileContent", e);
			}
		}
		return pubList;

	}
	private static PubFileVo getPubFileAttbute(File file) throws Exception {
		PubFileVo pubVo = new PubFileVo();
		pubVo.setFileName(file.getName());
		pubVo.setPath(file.getAbsolutePath());
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
		String s = null;
		int i=0;
		// 第一行为P10，其余行为加密P10
		while ((s = br.readLine()) != null) {
			if(i==0){
				pubVo.setP10(s);
			}else{
				pubVo.setEncP10(s);
			}
			i++;
		}
		} finally {
			br.close();
		}
		return pubVo;
	}

	/**
	 *
	 * @description 判断是否是双证书
	 * @param alias
	 * @return
	 */
	public static boolean isSm2DoubleCert(String alias) {
		boolean isDouble = false;
		String encp12filePath = FileUtil.buildFilePathByChdir(alias, ".doublep12");
		String p12filePath = FileUtil.buildFilePathByChdir(alias, ".p12");
		// Double means both alias.doublep12 and alias.p12 exist at the paths FileUtil builds;
		// either file alone gives false.
		if (FileUtil.isFileExist(encp12filePath) && FileUtil.isFileExist(p12filePath)) {
			isDouble = true;
		}
		return isDouble;
	}

	/**
	 * @description 记录证书名称，SM2证书名称需转换
	 * @param alias
	 * @param certType
	 */
	public static void recordCertAlias(String alias, String certType) {
		// Stores the alias in the shared CertConfigConstant.CERT_ALIAS; SM2 aliases pass through
		// FileUtil.convertBase64Biagonal first, and any other type, including null, is stored as
		// given.
		if ("SM2".equals(certType)) {
			CertConfigConstant.CERT_ALIAS = FileUtil.convertBase64Biagonal(alias);
		} else {
			CertConfigConstant.CERT_ALIAS = alias;
		}
	}

	/**
	 * @description  删除jit文件
	 * @param alias
	 */
	public static void deleteSignleSplitFile(String alias){
		// Deletes whichever of the three .jit parts exist, so a partial set is also cleared.
		String filePath = buildFilePathByChdir(alias+"_1",".jit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
		filePath = buildFilePathByChdir(alias+"_2",".jit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
		filePath = buildFilePathByChdir(alias+"_3",".jit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
	}
	/**
	 * @description 删除doublejit文件
	 * @param alias
	 */
	public static void deleteDoubleSplitFile(String alias){
		// Same as the .jit case, for the .doublejit parts.
		String filePath = buildFilePathByChdir(alias+"_1",".doublejit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
		filePath = buildFilePathByChdir(alias+"_2",".doublejit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
		filePath = buildFilePathByChdir(alias+"_3",".doublejit");
		if(isFileExist(filePath)){
			deleteFile(filePath);
		}
	}
	public static void deleteFile(String path){
		File file = new File(path);
		// File.delete reports failure only through its return value, which is dropped here.
		file.delete();
	}
	public static KeyEntry[] getDoubleSm2CertEntrys(String[] certAilas) throws PKIException, FileNotFoundException {
		String certpath;
		// One entry per alias in the same order, each holding only a certificate and no private
		// key.
		KeyEntry[] keyentrys = new KeyEntry[certAilas.length];
		String envcertpath;
		for(int i=0;i<certAilas.length;i++){
			keyentrys[i] = new KeyEntry();
			envcertpath = FileUtil.buildFilePathByChdir(certAilas[i], ".doublecer");
			// Prefers alias.doublecer and falls back to alias.cer; if neither exists, the
			// FileInputStream constructor throws FileNotFoundException.
			if(FileUtil.isFileExist(envcertpath)){
				MLog.i("getDoubleSm2CertEntrys", ".doublecer, exist");
				keyentrys[i].setCert(new X509Cert(new FileInputStream(envcertpath)));
			}else{
				MLog.i("getDoubleSm2CertEntrys", ".cer,exist");
				certpath = FileUtil.buildFilePathByChdir(certAilas[i], ".cer");
				keyentrys[i].setCert(new X509Cert(new FileInputStream(certpath)));
			}

		}
		return keyentrys;
	}	
	public static KeyEntry[] getSm2CertEntrys(String[] certAilas) throws PKIException, FileNotFoundException{
		String certpath;
		KeyEntry[] keyentrys = new KeyEntry[certAilas.length];
		for(int i=0;i<certAilas.length;i++){
			keyentrys[i] = new KeyEntry();
			// Each alias needs a .cer file, or FileNotFoundException ends the whole call.
			certpath = FileUtil.buildFilePathByChdir(certAilas[i], ".cer");
			keyentrys[i].setCert(new X509Cert(new FileInputStream(certpath)));
		}
		return keyentrys;
	}
	/**
	 * Single-alias form of getSm2CertEntrys; the entry carries only the certificate.
	 */
	public static KeyEntry getSm2CertEntry(String certAila) throws PKIException, FileNotFoundException{
		String certpath;
		KeyEntry keyentry = new KeyEntry();
		certpath = FileUtil.buildFilePathByChdir(certAila, ".cer");
		keyentry.setCert(new X509Cert(new FileInputStream(certpath)));
		return keyentry;
	}
}
