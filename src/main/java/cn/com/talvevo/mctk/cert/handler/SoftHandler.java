package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.android.ida.util.pki.util.NewKeystoreUtil;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 软证书业务处理类. RSA keys live in the BKS key store (CertConfigConstant.KEYSTOREFILEPATH(), store
 * password "jitbks"); SM2 keys and certificates live as files in PNXConfigConstant.CACHEDIR named
 * after the key's alias (Base64 SHA-1 of the public key, "/" made "-"): .p12/.cer for the signing
 * pair, .doublep12/.doublecer for the encryption pair, .softpub/.softpri while a P10 waits for its
 * certificate. The managers pass some arguments in other slots than the interface names them; the
 * parameters here are named by what the callers pass.
 */
public class SoftHandler extends AbstractCardHandler implements ICertHandler {

	private static final String KEYSTOREPASSWORD = "jitbks";
	/** suffix of the encryption entry beside its signing entry in the BKS key store */
	private static final String ENC_PADDING = "_dle";

	private KeyStoreManager ksm;

	public SoftHandler(PNXClientContext pContext) {
		super(pContext);
	}

	@Override
	public void init() {
		extHandler = new SoftCertExtHandler();
	}

	@Override
	public void destory() {
		ksm = null;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
		ksm = (KeyStoreManager) storageManager;
		SoftCertExtHandler softCertExtHandler = (SoftCertExtHandler) extHandler;
		softCertExtHandler.setSoftCardManager(ksm);
		softCertExtHandler.setBind(bind);
		softCertExtHandler.setContext(mContext);
	}

	@Override
	public void setBind(String sbind) {
		super.setBind(sbind);
		if (extHandler != null) {
			((SoftCertExtHandler) extHandler).setBind(sbind);
		}
	}

	@Override
	public void setContext(PnxContext ctx) {
		super.setContext(ctx);
		if (extHandler != null) {
			((SoftCertExtHandler) extHandler).setContext(ctx);
		}
	}

	private static String ksPath() {
		return CertConfigConstant.KEYSTOREFILEPATH();
	}

	/** file name base of an SM2 certificate: its public key alias */
	private String fileAlias(X509Cert cert) throws Exception {
		return FileUtil.convertBase64Biagonal(ksm.getAlias(cert.getPublicKey()));
	}

	private P10RequestData p10Data(String p10) throws Exception {
		PKCS10 pkcs10 = new PKCS10(getSession());
		pkcs10.load(p10.getBytes());
		P10RequestData data = new P10RequestData();
		data.setP10Request(p10);
		data.setCKID(FileUtil.convertBase64Biagonal(ksm.getAlias(pkcs10.getPubKey())));
		return data;
	}

	@Override
	public void saveCert(String ckid, X509Cert x509Cert) throws Exception {
		ksm.setKeyCertWithSoftLib(ksPath(), KEYSTOREPASSWORD, x509Cert);
	}

	@Override
	public void saveKeyCert(KeyEntry certKey) throws Exception {
		ksm.addKeyCertWithPfx(ksPath(), KEYSTOREPASSWORD, certKey.getKey(), new X509Cert[] { certKey.getCert() });
	}

	@Override
	public void saveKeyCertWithAlias(KeyEntry certKey, String alais) throws Exception {
		ksm.addKeyCertWithPfxWithalias(ksPath(), KEYSTOREPASSWORD, certKey.getKey(),
				new X509Cert[] { certKey.getCert() }, alais);
	}

	/**
	 * SM2 keys stay in the key store manager (encrypted with the private key password) until
	 * saveSM2Cert; other keys go into the BKS key store under a temporary certificate.
	 */
	@Override
	public P10RequestData genP10Request(String subject, String keyType, int keyLen) throws Exception {
		String p10;
		if ("SM2".equalsIgnoreCase(keyType)) {
			p10 = ksm.genSM2P10RequestWithSoftLib(KEYSTOREPASSWORD, subject, keyType, keyLen);
		} else {
			p10 = ksm.genP10RequestWithSoftLib(ksPath(), KEYSTOREPASSWORD, subject, keyType, keyLen);
		}
		return p10Data(p10);
	}

	@Override
	public P10RequestData genUpdatedP10Request(String subject, String keyType, KeyEntry oldCert) throws Exception {
		return p10Data(ksm.genUpdatedP10Request(subject, keyType, oldCert, ksPath(), KEYSTOREPASSWORD));
	}

	@Override
	public P10RequestData genSM2P10Request(String subject, String alias, int keyLen) throws Exception {
		return genP10Request(subject, "SM2", keyLen);
	}

	@Override
	public void saveDoubleCert(String ckid, X509Cert signCert, X509Cert encCert, String encSessionKey,
			String sessionKeyAlg, String encPrivateKey, boolean isPropty, JKeyPair keyPair) throws Exception {
		ksm.setDoubleKeyCertWithSoftLib(ksPath(), ENC_PADDING, KEYSTOREPASSWORD, signCert, encCert,
				encSessionKey, sessionKeyAlg, encPrivateKey, keyPair);
	}

	@Override
	public KeyEntry getSm2KeyEntry(String alias, String pwd) throws Exception {
		String p12 = FileUtil.buildFilePathByChdir(alias, ".p12");
		if (FileUtil.isFileExist(p12)) {
			return CertFileUtil.loadSM2KeyEntry(pwd, p12, mContext, bind);
		}
		if (CertFileUtil.isSm2SplitFileExists(alias)) {
			return CertFileUtil.loadSM2SplitFile(alias, pwd, mContext, bind);
		}
		return getKeyEntry(alias, pwd);
	}

	@Override
	public void saveSM2DoubleCert(String ckid, X509Cert signCert, X509Cert encCert, byte[] enveLopedKeyBytes,
			String pwd, String p10alias, boolean isProperUpdate) throws PKIException, Exception {
		String name = fileAlias(signCert);
		ksm.setDoubleSM2KeyCertWithSoftLib(FileUtil.buildFilePathByChdir(name, ".p12"),
				FileUtil.buildFilePathByChdir(name, ".cer"), FileUtil.buildFilePathByChdir(name, ".doublep12"),
				FileUtil.buildFilePathByChdir(name, ".doublecer"), pwd, signCert, encCert, enveLopedKeyBytes);
	}

	@Override
	public void saveSM2Cert(String ckid, X509Cert cert, String pwd, String p10alias, boolean isProperty)
			throws PKIException, Exception {
		String name = fileAlias(cert);
		ksm.setSM2KeyCertWithSoftLib(FileUtil.buildFilePathByChdir(name, ".p12"),
				FileUtil.buildFilePathByChdir(name, ".cer"), pwd, cert, null, null);
	}

	/**
	 * Makes a key pair and its P10; the public part waits in CACHEDIR/&lt;alias&gt;.softpub, the
	 * private key, protected by pwd, in &lt;alias&gt;.softpri.
	 */
	@Override
	public P10RequestData genP10RequestWithSubject(String subject, String keyType, int keyLen, String pwd)
			throws Exception {
		// The key store manager puts the key alias in place of this file name.
		String name = "mctk_p10_request";
		String p10 = ksm.genP10RequestWithSubject(FileUtil.buildFilePathByChdir(name, ".softpub"),
				FileUtil.buildFilePathByChdir(name, ".softpri"), pwd, subject, keyType, keyLen);
		return p10Data(p10);
	}

	@Override
	public void saveSm2DoubleWithP7b(String alias, String pwd, X509Cert signCert, X509Cert encCert,
			CertResponse response, String priPath) throws Exception {
		ksm.setDoubleSM2KeyCertWithP7b(FileUtil.buildFilePathByChdir(alias, ".p12"),
				FileUtil.buildFilePathByChdir(alias, ".cer"), FileUtil.buildFilePathByChdir(alias, ".doublep12"),
				FileUtil.buildFilePathByChdir(alias, ".doublecer"), pwd, signCert, encCert,
				Base64.decode(response.getDoubleEncryptedPrivateKey()), priPath);
	}

	@Override
	public void saveSm2SignleWithP7b(String alias, String priPath, X509Cert cert, String pwd) throws Exception {
		ksm.setSM2KeyCertWithP7b(FileUtil.buildFilePathByChdir(alias, ".p12"),
				FileUtil.buildFilePathByChdir(alias, ".cer"), pwd, cert, priPath);
	}

	@Override
	public void saveRsaSignleWithP7b(String priPath, X509Cert cert, String pwd) throws Exception {
		ksm.setKeyCertWithP7b(ksPath(), KEYSTOREPASSWORD, priPath, cert, pwd);
	}

	@Override
	public void saveRsaDoubleWithP7b(X509Cert signCert, X509Cert encCert, CertResponse response, String pwd,
			String priPath) throws Exception {
		ksm.setDoubleKeyCertWithP7b(ksPath(), ENC_PADDING, KEYSTOREPASSWORD, signCert, encCert,
				response.getDoubleEncryptedSessionKey(), response.getSessionKeyAlg(),
				response.getDoubleEncryptedPrivateKey(), pwd, priPath);
	}

	/**
	 * Writes the entry's key and certificate again, protected by newPwd, to filePath: one SM2 file
	 * (.p12/.doublep12), or the three parts of a split file when filePath names one part.
	 */
	@Override
	public boolean updateSM2Pwd(KeyEntry keyEntry, String filePath, String newPwd) throws PKIException, Exception {
		byte[] sm = SMFileTool.genSM2FileFromJIT(newPwd, keyEntry.getCert(), keyEntry.getKey());
		if (filePath.endsWith(".jit") || filePath.endsWith(".doublejit")) {
			String suffix = filePath.substring(filePath.lastIndexOf('.'));
			String base = filePath.substring(0, filePath.lastIndexOf('.')).replaceAll("_[123]$", "");
			SmSplitFile.genAllSm2File(sm, base + suffix);
		} else {
			SmSplitFile.createsm2File(sm, filePath);
		}
		return true;
	}

	/**
	 * Finds the waiting P10 (.softpub) whose key one of the certificates carries.
	 */
	@Override
	public PubFileVo getPubCertFileWithP7b(X509Cert[] certProvider, String pwd) throws PNXCertException {
		List<PubFileVo> pubs = CertFileUtil.getPubFileContent(PNXConfigConstant.CACHEDIR, ".softpub");
		try {
			String[] certAliases = new String[certProvider.length];
			for (int i = 0; i < certProvider.length; i++) {
				certAliases[i] = ksm.getAlias(certProvider[i].getPublicKey());
			}
			Session session = getSession();
			for (PubFileVo pub : pubs) {
				PKCS10 pkcs10 = new PKCS10(session);
				pkcs10.load(pub.getP10().getBytes());
				String p10Alias = ksm.getAlias(pkcs10.getPubKey());
				for (int i = 0; i < certProvider.length; i++) {
					if (p10Alias.equals(certAliases[i])) {
						pub.setCert(certProvider[i]);
						return pub;
					}
				}
			}
		} catch (Exception e) {
			MLog.e("getPubCertFileWithP7b", "Exception", e);
			throw new PNXCertException("C0100111", e);
		}
		throw new PNXCertException("C0100113");
	}

	/**
	 * @return the SM2 key package of the certificate (an SM2 file protected by the password)
	 */
	@Override
	public byte[] backupKeypair(String alias, String priKeyPassword) throws PKIException {
		try {
			KeyEntry entry = getSm2KeyEntry(alias, priKeyPassword);
			return SMFileTool.genSM2FileFromJIT(priKeyPassword, entry.getCert(), entry.getKey());
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("backupKeypair failed", e);
		}
	}

	/**
	 * Stores the key and certificate of a key package made by backupKeypair under the new password.
	 */
	@Override
	public void restoreKeypair(String alias, String oldPriKeyPassword, String newPriKeyPassword, byte[] keyPackage)
			throws PKIException {
		SMFileTool.parseSMFile(keyPackage, oldPriKeyPassword);
		X509Cert cert = SMFileTool.getCert();
		byte[] sm = SMFileTool.genSM2FileFromJIT(newPriKeyPassword, cert, SMFileTool.getPrvKey());
		try {
			SmSplitFile.createsm2File(sm, FileUtil.buildFilePathByChdir(alias, ".p12"));
			FileOutputStream out = new FileOutputStream(FileUtil.buildFilePathByChdir(alias, ".cer"));
			out.write(cert.getEncoded());
			out.close();
		} catch (IOException e) {
			throw new PKIException("restoreKeypair failed", e);
		}
	}

	/**
	 * A soft key store has no PIN retry counter.
	 */
	@Override
	public int getPinErrNum() {
		return 0;
	}

	@Override
	public boolean unblockpincode(String AdminPin, String UserPin) throws Exception {
		throw new PNXClientException("C0000118");
	}

	@Override
	public X509Certificate getCert() throws Exception {
		throw new PNXClientException("C0000118");
	}

	/**
	 * Re-protects the BKS key entry with the new password.
	 */
	@Override
	public boolean changePassword(String alais, String oldpwd, String newpwd) throws Exception {
		if ("1".equals(bind)) {
			oldpwd = CommonUtil.genPassWord(mContext, oldpwd, bind);
			newpwd = CommonUtil.genPassWord(mContext, newpwd, bind);
		}
		KeyStore keyStore = NewKeystoreUtil.getKs();
		// no file given: a store that can not be read is not deleted here
		NewKeystoreUtil.load(keyStore, new FileInputStream(ksPath()), KEYSTOREPASSWORD.toCharArray(), null);
		Key key = keyStore.getKey(alais, oldpwd.toCharArray());
		Certificate[] chain = keyStore.getCertificateChain(alais);
		keyStore.setKeyEntry(alais, key, newpwd.toCharArray(), chain);
		NewKeystoreUtil.store(keyStore, new FileOutputStream(ksPath()), KEYSTOREPASSWORD.toCharArray());
		return true;
	}

	/**
	 * A soft key store has no administrator PIN.
	 */
	@Override
	public int getAdminErrNum() {
		return 0;
	}

	@Override
	public boolean delKeyEntry(String alais) throws Exception {
		return ksm.delAlias(ksPath(), KEYSTOREPASSWORD, alais, ENC_PADDING);
	}

	/**
	 * Deletes after the password opened the entry.
	 */
	@Override
	public boolean delKeyEntry(String alais, String pwd) throws Exception {
		getKeyEntry(alais, pwd);
		return delKeyEntry(alais);
	}
}
