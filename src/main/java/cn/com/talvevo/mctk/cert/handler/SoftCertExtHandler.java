/*
 * Adapts a KeyStoreManager to the common extension interface for soft certificates kept in one
 * keystore file, opened with a fixed store password. Reading a private key depends on the bind
 * flag: when it is "1", the caller's PIN is run through CommonUtil.genPassWord with the context
 * before it is set on the manager. getKeyEntry retries with the other password form if the first
 * read fails. The manager must be supplied through the three-argument constructor or
 * setSoftCardManager before any keystore call, and bind is dereferenced by the password methods.
 * queryKeyEntry picks the storage form by which files exist.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.util.List;

/**
 * 软证书扩展接口实现类
 * 
 * 
 */
public class SoftCertExtHandler implements ICommonExtHandler {
	/** 日志对象 **/
	private String TAG = this.getClass().getSimpleName();
	/** pnx上下文对象 **/
	private PnxContext context;
	/** 绑定标志 ("1" 或 "0") **/
	private String bind;

	public SoftCertExtHandler(PnxContext context, String bind) {
		super();
		this.context = context;
		this.bind = bind;
	}

	
	/**
	 * 软证书KeyStore的存储密码
	 */
	private static final String KEYSTOREPASSWORD = "jitbks";

	/**
	 * 初始化KeyStoreManager的Handler
	 */
	public SoftCertExtHandler() {
		super();
	}

	public SoftCertExtHandler(PnxContext context, String bind,
			KeyStoreManager ksm) {
		this.ksm = ksm;
		this.context = context;
		this.bind = bind;
	}

	public void setContext(PnxContext context) {
		this.context = context;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	/** 证书MANAGER **/
	private KeyStoreManager ksm;

	/** {@inheritDoc} **/
	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception {
		// Returns null, not an empty list, when the keystore file has not been created yet.
		if (!FileUtil.isFileExist(CertConfigConstant.KEYSTOREFILEPATH())) {
			return null;
		}
		return ksm.getKeyEntryList(CertConfigConstant.KEYSTOREFILEPATH(),
				KEYSTOREPASSWORD);
	}

	/** {@inheritDoc} **/
	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws PNXClientException {
		try {
			X509Cert cert = null;
			JKey prikey = null;
			String oldpwd = "";
			// With bind "1" the raw PIN is kept in oldpwd and the derived password is tried first;
			// for any other bind value the raw PIN is tried first and oldpwd stays empty.
			if (bind.equals("1")) {
				oldpwd = pwd;
				pwd = CommonUtil.genPassWord(context, pwd, bind);
			}
			this.ksm.setPrivateKeyPassWord(pwd);
			cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, alias);
			boolean isAgainPwd = false;
			try {
				prikey = ksm.getJKey(CertConfigConstant.KEYSTOREFILEPATH(),
						KEYSTOREPASSWORD, alias);
			} catch (Exception e) {
				MLog.e("getKeyEntry", "Exception", e);
				isAgainPwd = true;
			}
			// 首次读取私钥失败时，换用另一种密码形式重试
			if (isAgainPwd) {
				// On retry, bind "1" falls back to the raw PIN saved earlier, while bind "0"
				// derives a password from the raw PIN. The two flags thus try the same two forms
				// in opposite order.
				if (bind.equals("0")) {
					oldpwd = CommonUtil.genPassWord(context, pwd, bind);
				}
				try {
					// The retry password remains set on the shared manager after this call, so
					// later reads through ksm use it.
					this.ksm.setPrivateKeyPassWord(oldpwd);
					prikey = ksm.getJKey(
							CertConfigConstant.KEYSTOREFILEPATH(),
							KEYSTOREPASSWORD, alias);
				} catch (Exception e) {
					MLog.e("getKeyEntry", "Exception", e);
					throw e;
				}
			}
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.setAilas(alias);
			keyEntry.setCert(cert);
			keyEntry.setKey(prikey);
			return keyEntry;
		} catch (Exception e) {
			// Any failure here, including the certificate lookup or a second key read failure, is
			// reported as code C0000202.
			MLog.e(TAG, "Read keyStorage fail,May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	@Override
	public void setPrivateKeyPassWord(String pwd) throws PNXClientException {
		if (this.bind.equals("1")) {

			try {
				pwd = CommonUtil.genPassWord(context, pwd, bind);

			} catch (PNXClientException e) {

				e.printStackTrace();

				throw new PNXClientException("C0000202", e);

			}
		}
		// For any bind value other than "1" the PIN is passed through unchanged.
		this.ksm.setPrivateKeyPassWord(pwd);
	}

	/** {@inheritDoc} **/
	@Override
	public KeyEntry getPublicKeyEntry(String alias) throws PNXClientException {
		try {
			KeyEntry keyEntry = null;
			X509Cert cert = null;
			JKey prikey = null;
			cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, alias);
			// The entry's key slot holds the certificate's public key, so no private-key password
			// is set or needed.
			prikey = cert.getPublicKey();
			keyEntry = new KeyEntry();
			keyEntry.setAilas(alias);
			keyEntry.setCert(cert);
			keyEntry.setKey(prikey);
			return keyEntry;
		} catch (Exception e) {
			MLog.e("getPublicKeyEntry",
					"Read keyStorage fail May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	/** {@inheritDoc} **/
	@Override
	public KeyEntry getPublicEncKeyEntry(String alias)
			throws Exception {
		KeyEntry keyEntry = null;
		X509Cert cert = null;
		JKey prikey = null;
		try {
			cert = ksm.getCertEntry(CertConfigConstant.KEYSTOREFILEPATH(),
					KEYSTOREPASSWORD, alias);
			// Returns null rather than throwing when no certificate is stored under the alias.
			if (null == cert) {
				MLog.i("getPublicEncKeyEntry", "x509Cert  cert is null......");
				return null;
			}
			prikey = cert.getPublicKey();
			keyEntry = new KeyEntry();
			keyEntry.setAilas(alias);
			keyEntry.setCert(cert);
			keyEntry.setKey(prikey);
			return keyEntry;
		} catch (Exception e) {
			MLog.e("getPublicEncKeyEntry",
					"Read keyStorage fail May be a wrong password", e);
			throw new PNXClientException("C0000202", e);
		}
	}

	/** {@inheritDoc} **/
	@Override
	public KeyEntry queryKeyEntry(String encAlias, String pwd)
			throws Exception {
		KeyEntry keyEntry = null;
		// Lookup order is a .p12 file named after the alias, then SM2 split files, then the
		// keystore through getKeyEntry; the first form that exists wins.
		String p12path = FileUtil.buildFilePathByChdir(encAlias, ".p12");
		if (FileUtil.isFileExist(p12path)) {
			keyEntry = CertFileUtil.loadSM2File(p12path, pwd, this.context, bind);
		} else {
			if (CertFileUtil.isSm2SplitFileExists(encAlias)) {
				keyEntry = CertFileUtil.loadSM2SplitFile(encAlias, pwd, this.context, bind);
			} else {//软证书
				keyEntry = this.getKeyEntry(encAlias, pwd);
			}
		}
		return keyEntry;
	}

	/**
	 * 设置证书管理对象
	 * 
	 * @param ksmTmp
	 *            证书管理对象
	 */
	public void setSoftCardManager(KeyStoreManager ksmTmp) {
		// Replaces the manager used by every keystore call in this handler.
		this.ksm = ksmTmp;
	}

}
