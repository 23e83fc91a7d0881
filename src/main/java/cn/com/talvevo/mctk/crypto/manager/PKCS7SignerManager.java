/*
 * Builds and checks PKCS#7 signed envelopes through the session and key entries of an injected
 * ICryptoHandler. The sign overloads resolve a KeyEntry (first handler entry, a .p12 file, SM2
 * split files, or a handler alias) and pass it to a signResult helper that maps digestAlg to a
 * mechanism and picks attached or not from signType. The mof variants do the same through MOFPKCS7
 * with a service name and accept SM2-type keys only. The verify overloads parse the envelope,
 * settle which original text to use, and check every signer; on success they record the signer
 * certificate and the verified plain data in instance fields that getCertEntry and getPlainDta
 * return afterwards. setHandler must be called before any signing or verifying method, since each
 * one reads cryptoHandler.
 */
package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.MOFPKCS7;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.constant.CryptoConfigConstant;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.InputStream;
import java.util.List;

/**
 * 信封业务Manager,该类实现PKCS7数字信封的签名，验证相关操作
 */
public class PKCS7SignerManager extends BaseManager {

	private static final long serialVersionUID = 7164750916287275326L;

	/**
	 * 数字证书口令
	 */
	public String certPwd;

	/**
	 * Plain data from the last successful verify: the supplied original text, or the envelope's
	 * embedded content when none was supplied. It stays null until then and keeps the old value if
	 * a later verify fails.
	 */
	private byte[] vplaindata = null;

	/**
	 * Signer certificate details filled by the last successful verify; replaced on each success,
	 * never cleared on failure.
	 */
	private CertEntry certEntry = null;

	/**
	 * Source of sessions and key entries for every operation; null until setHandler, so calls made
	 * before it fail on dereference.
	 */
	private ICryptoHandler cryptoHandler = null;

	/**
	 * 信封签名类型,如ATTACH,DETACH等
	 */
	public String signType;

	/**
	 * 摘要算法,如SHA1,SHA256,MD5,SM3
	 */
	public String digestAlg;


	/**
	 * 信封业务默认构造函数
	 */
	public PKCS7SignerManager() {
		// Defaults give an attached envelope with SHA1, which convertAlg maps to
		// SHA1withRSAEncryption.
		signType = "ATTACH";
		digestAlg = "SHA1";
	}

	/**
	 * 指定构造函数，由传入的参数指定签名类型以及摘要算法
	 * 
	 * @param signType
	 * @param digestAlg
	 */
	public PKCS7SignerManager(String signType, String digestAlg) {
		// Neither value is checked here; an unknown digestAlg fails later in convertAlg with
		// C0200017, and a null signType makes the signResult helpers throw NullPointerException,
		// which their catch blocks do not handle.
		this.signType = signType;
		this.digestAlg = digestAlg;
	}

	/**
	 * 设置加密句柄
	 * 
	 * @param handler
	 *            加密句柄
	 */
	public void setHandler(ICryptoHandler handler) {
		// Replaces the handler for all later calls; the last value set wins.
		this.cryptoHandler = handler;
	}

	/**
	 * 签名方法，传入原文（BASE64编码）并返回BASE64编码后的签名结果
	 * 
	 * @param plainData
	 *            原文(BASE64编码)）
	 * @return 返回签名后的签名结果（BASE64编码）
	 * @throws PNXCryptoException
	 *             SDK错误异常
	 */
	public byte[] sign(byte[] plainData) throws PNXCryptoException {

		// A null input is rejected before any key lookup, so an empty password is not defaulted on
		// this path.
		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		} else {
			// An empty or null password is replaced by a fixed default and written back to the
			// field, so later calls on this instance also use it.
			if (certPwd == null || certPwd.equals("")) {
				certPwd = "jitbks";
			}
			KeyEntry keyEntry = null;
			try {
				// Only the first entry of the handler's list is used; with several keys, the rest
				// are never chosen by this overload.
				List<KeyEntry> keyEntryList = cryptoHandler.getKeyEntryList();
				if (keyEntryList.isEmpty()) {
					throw new PNXCryptoException("C0200004");
				} else {
					// getAilas is the library's accessor name as it stands.
					keyEntry = cryptoHandler.getKeyEntry(keyEntryList.get(0).getAilas(), certPwd);
				}
			} catch (PNXClientException e) {
				MLog.e("sign", "PNXClientException", e);
				throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
			} catch (Exception ex) {
				MLog.e("sign", "Exception", ex);
				// Any failure other than PNXClientException, including a NullPointerException from
				// an unset handler, becomes C0200004.
				throw new PNXCryptoException("C0200004");
			}
			return signResult(keyEntry, plainData, cryptoHandler);
		}
	}

	/**
	 * 使用证书签名方法，传入原文（BASE64编码）并返回BASE64编码后的签名结果
	 * 
	 * @param plainData
	 *            原文(BASE64编码)）
	 * @param certAilas
	 *            证书别名（也可以是证书文件名）
	 * @return 返回签名后的签名结果（BASE64编码）
	 * @throws PNXCryptoException
	 *             SDK错误异常
	 */
	public byte[] sign(byte[] plainData, String certAilas) throws PNXCryptoException {

		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		} else {
			if (certPwd == null || certPwd.equals("")) {
				certPwd = "jitbks";
			}
			KeyEntry keyEntry = null;
			try {
				// Lookup order matters: a .p12 file built from the alias wins, then SM2 split
				// files for that alias, and only if neither exists is the handler's key store
				// asked. A file named like a store alias therefore shadows the store entry.
				String certFilePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
				if (CertFileUtil.isFileExist(certFilePath)) {
					keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, certFilePath, context, bind);
				} else {
					if (CertFileUtil.isSm2SplitFileExists(certAilas)) {
						keyEntry = CertFileUtil.loadSM2SplitFile(certAilas, certPwd, context, bind);
					} else {
						keyEntry = cryptoHandler.getKeyEntry(certAilas, certPwd);
					}
				}
			} catch (PNXClientException e) {
				MLog.e("sign", "PNXClientException", e);
				throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
			} catch (Exception ex) {
				MLog.e("sign", "Exception", ex);
				// Unlike the one-argument overload, load failures here map to C0200019.
				throw new PNXCryptoException("C0200019");
			}
			return signResult(keyEntry, plainData, cryptoHandler);
		}
	}

	/**
	 * 使用证书签名方法，传入原文（BASE64编码）并返回BASE64编码后的签名结果
	 * 
	 * @param plainData
	 *            原文(BASE64编码)）
	 * @param certAilas
	 *            证书别名（也可以是证书文件名）
	 * @param isHaveCert
	 *            签名结果中是否拼入证书
	 * @param isHaveCrl
	 *            签名结果中是否拼入首张CRL
	 * @return 返回签名后的签名结果（BASE64编码）
	 * @throws PNXCryptoException
	 *             SDK错误异常
	 */
	public byte[] sign(byte[] plainData, String certAilas, boolean isHaveCert, boolean isHaveCrl) throws PNXCryptoException {

		if (plainData == null) {
			throw new PNXCryptoException("C0200013");
		} else {
			if (certPwd == null || certPwd.equals("")) {
				certPwd = "jitbks";
			}
			KeyEntry keyEntry = null;
			try {
				String certFilePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
				if (CertFileUtil.isFileExist(certFilePath)) {
					keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, certFilePath, context, bind);
				} else {
					if (CertFileUtil.isSm2SplitFileExists(certAilas)) {
						keyEntry = CertFileUtil.loadSM2SplitFile(certAilas, certPwd, context, bind);
					} else {
						keyEntry = cryptoHandler.getKeyEntry(certAilas, certPwd);
					}
				}
			} catch (PNXClientException e) {
				MLog.e("sign", "PNXClientException", e);
				throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
			} catch (Exception ex) {
				MLog.e("sign", "Exception", ex);
				throw new PNXCryptoException("C0200019");
			}
			// Same key resolution as the two-argument overload; the two flags only reach
			// genP7_Sign to control including the certificate and first CRL in the output.
			return signResult(keyEntry, plainData, cryptoHandler, isHaveCert, isHaveCrl);
		}
	}

	/**
	 * 软件房免密服务器，使用证书签名方法，传入原文（2进制数据）并返回BASE64编码后的签名结果
	 * 
	 * @param plainData
	 *            原文(2进制数据)）
	 * @param servName
	 *            server服务名称
	 * @param certAilas
	 *            证书别名（也可以是证书文件名）
	 * @return 返回签名后的签名结果（BASE64编码）
	 * @throws PNXCryptoException
	 *             SDK错误异常
	 */
	public byte[] mofsign(byte[] plainData, byte[] servName, String certAilas) throws PNXCryptoException {

		if (plainData == null) {
			throw new PNXCryptoException("C0200037", "原文为空");
		}
		// Here an empty password is rejected with C0200037 instead of being replaced by the
		// default that sign uses.
		if (TextUtils.isEmpty(certPwd)) {
			throw new PNXCryptoException("C0200037", "请输入密码");
		}
		// digestAlg is checked here because mofsignResult does not check it again; a non-empty but
		// unknown value still fails later in convertAlg.
		if (TextUtils.isEmpty(digestAlg)) {
			throw new PNXCryptoException("C0200037", "请设置摘要值");
		}
		if (servName == null) {
			throw new PNXCryptoException("C0200037", "servName为空");
		}
		KeyEntry keyEntry = null;
		try {
			String certFilePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
			if (CertFileUtil.isFileExist(certFilePath)) {
				keyEntry = CertFileUtil.loadSM2KeyEntry(certPwd, certFilePath, context, bind);
			} else {
				if (CertFileUtil.isSm2SplitFileExists(certAilas)) {
					keyEntry = CertFileUtil.loadSM2SplitFile(certAilas, certPwd, context, bind);
				} else {
					keyEntry = cryptoHandler.getKeyEntry(certAilas, certPwd);
				}
			}
		} catch (PNXClientException e) {
			MLog.e("mofsign", "PNXClientException", e);
			throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
		} catch (Exception ex) {
			MLog.e("mofsign", "Exception", ex);
			throw new PNXCryptoException("C0200019");
		}
		try {
			// Only the key type string "RSA" is rejected; any other type reported by the
			// certificate passes on to signing.
			if (TextUtils.equals("RSA", keyEntry.getCert().getPublicKey().getKeyType())) {
				throw new PNXCryptoException("C0200037", "本功能只支持国密证书");
			}
		} catch (PKIException e) {
			// If the key type cannot be read, the exception is only printed and signing goes on
			// with that key.
			e.printStackTrace();
		}

		return mofsignResult(keyEntry, plainData, servName);
	}

	/**
	 * MOF counterpart of signResult: one signer with one certificate, signed by MOFPKCS7 together
	 * with servName. Unlike signResult it never sets the SM P7 flag and does not depend on
	 * signType.
	 */
	private byte[] mofsignResult(KeyEntry keyEntry, byte[] plainData, byte[] servName) throws PNXCryptoException {

		if (keyEntry == null) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e1) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();

		X509Cert[] c = new X509Cert[1];
		c[0] = cert;

		P7Param[] p7param = new P7Param[1];
		p7param[0] = new P7Param();

		// trim lets values such as " SM3 " map to SM3withSM2Encryption.
		String alg = convertAlg(digestAlg.trim());
		Mechanism mech = new Mechanism(alg);

		p7param[0].SetSignParam(keyEntry.getKey(), mech, c, null, null, null);

		try {
			MOFPKCS7 pkcs7 = new MOFPKCS7(session);
			return pkcs7.genP7_Sign(plainData, servName, p7param, true,true);
		} catch (PKIException e) {
			MLog.e("signResult", "PKIException", e);
			// Only PKIException is mapped to C0200006; other runtime exceptions from the library
			// propagate unchanged.
			throw new PNXCryptoException("C0200006", e);
		}
	}

	/**
	 * Builds a single-signer envelope: one P7Param holding the key, mechanism and one-certificate
	 * chain. Order: key check, then session (C0200005), then digest check (C0200014), so a session
	 * failure is reported even when digestAlg is empty.
	 */
	private byte[] signResult(KeyEntry keyEntry, byte[] plainData, ICryptoHandler cryptoHandler) throws PNXCryptoException {
		if (keyEntry == null || keyEntry.equals("")) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e1) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();
		PKCS7 pkcs7 = new PKCS7(session);

		X509Cert[] c = new X509Cert[1];
		c[0] = cert;

		P7Param[] p7param = new P7Param[1];
		p7param[0] = new P7Param();
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		} else {
			String alg = convertAlg(digestAlg.trim());
			// Only SM3 yields this mechanism name, so an SM3 digestAlg alone switches the envelope
			// into SM P7 mode before signing.
			if (alg.equals("SM3withSM2Encryption")) {
				pkcs7.setIsSMP7(true);
			}
			Mechanism mech = new Mechanism(alg);

			p7param[0].SetSignParam(keyEntry.getKey(), mech, c, null, null, null);
			// 对原文进行转码
			byte[] originalText = Base64.encode(plainData);
			try {
				byte[] rv;
				// Case-insensitive: "attach" or "Attach" give true; any other value, such as
				// "DETACH" or a misspelling, gives false.
				if (signType.equalsIgnoreCase("ATTACH")) {
					// Base64.decode(Base64.encode(x)) returns x, so the bytes signed are exactly
					// plainData.
					rv = pkcs7.genP7_Sign(Base64.decode(originalText), p7param, true);
				} else {
					rv = pkcs7.genP7_Sign(Base64.decode(originalText), p7param, false);
				}
				return rv;
			} catch (PKIException e) {
				MLog.e("signResult", "PKIException", e);
				throw new PNXCryptoException("C0200006", e);
			}
		}
	}

	/**
	 * Same steps as the three-argument signResult, with isHaveCert and isHaveCrl passed straight
	 * to genP7_Sign.
	 */
	private byte[] signResult(KeyEntry keyEntry, byte[] plainData, ICryptoHandler cryptoHandler, boolean isHaveCert, boolean isHaveCrl) throws PNXCryptoException {
		if (keyEntry == null || keyEntry.equals("")) {
			throw new PNXCryptoException("C0200004");
		}
		Session session = null;
		try {
			session = cryptoHandler.getSession();
		} catch (PKIException e1) {
			throw new PNXCryptoException("C0200005");
		}
		X509Cert cert = keyEntry.getCert();
		PKCS7 pkcs7 = new PKCS7(session);

		X509Cert[] c = new X509Cert[1];
		c[0] = cert;

		P7Param[] p7param = new P7Param[1];
		p7param[0] = new P7Param();
		if (digestAlg == null || digestAlg.equals("")) {
			throw new PNXCryptoException("C0200014");
		} else {
			String alg = convertAlg(digestAlg.trim());
			if (alg.equals("SM3withSM2Encryption")) {
				pkcs7.setIsSMP7(true);
			}
			Mechanism mech = new Mechanism(alg);

			p7param[0].SetSignParam(keyEntry.getKey(), mech, c, null, null, null);
			// 对原文进行转码
			byte[] originalText = Base64.encode(plainData);
			try {
				byte[] rv;
				if (signType.equalsIgnoreCase("ATTACH")) {
					rv = pkcs7.genP7_Sign(Base64.decode(originalText), p7param, true, isHaveCert, isHaveCrl);
				} else {
					rv = pkcs7.genP7_Sign(Base64.decode(originalText), p7param, false, isHaveCert, isHaveCrl);
				}
				return rv;
			} catch (PKIException e) {
				MLog.e("signResult", "PKIException", e);
				throw new PNXCryptoException("C0200006", e);
			}
		}
	}


	/**
	 * 验签方法，传入签名结果（BASE64编码）并验证返回boolean型结果（验签正确返回true，有错误则返回错误异常码）
	 * 
	 * @param signedResult
	 *            签名结果(BASE64编码)
	 * @param originalText
	 *            验签所用原文，如果为空就直接从签名结果中提取(BASE64编码)
	 * @return true/false(验签结果正确返回true，不正确则返回false）
	 * @throws PNXCryptoException
	 *             SDK错误异常，包含错误码
	 */
	public boolean verify(byte[] signedResult, byte[] originalText) throws PNXCryptoException {
		Session session = null;
		// A HardHandler supplies its soft session for verification; any other handler supplies its
		// normal session.
		if (cryptoHandler instanceof HardHandler) {
			HardHandler temp = (HardHandler) cryptoHandler;
			try {
				session = temp.getSoftSession();
			} catch (PKIException e) {
				e.printStackTrace();
				throw new PNXCryptoException("C0200005");
			}
		}
        else {
            try {
                session = cryptoHandler.getSession();
            } catch (PKIException e) {
                e.printStackTrace();
                throw new PNXCryptoException("C0200005");
            }
        }
		// The null check comes after the session is fetched, so a session failure is reported as
		// C0200005 before a null input can give C0200015.
		if (signedResult == null) {
			throw new PNXCryptoException("C0200015");
		}
		PKCS7 p7 = new PKCS7(session);
		try {
			// 在解码前，对签名值进行转码操作 与验签设置的Base64编码对应
			p7.load(Base64.encode(signedResult));
		} catch (Exception Ex) {
			throw new PNXCryptoException("C0200007", Ex);

		}
		P7Param p7param = null;
		try {
			// GetP7Cnt exposes the parsed contents: signer infos, certificates and any embedded
			// source.
			p7param = p7.GetP7Cnt();
		} catch (PKIException e) {
			throw new PNXCryptoException("C0200007", e);
		}
		p7.setSession(session);
		p7signInfo[] s = p7param.GetSignInfos();
		// 对原文进行转码操作 与验签设置的Base64编码对应
		byte[] originalBasCode = null;
		// Encoding here pairs with the decode inside handlePlainData, so the text that reaches
		// verification is the caller's original bytes.
		if (originalText != null) {
			originalBasCode = Base64.encode(originalText);
		} else {
			originalBasCode = originalText;
		}
		// Exactly one text source may exist: embedded content with a supplied text gives C0200010;
		// neither gives C0200011; embedded content alone yields null so verification uses the
		// envelope's own content.
		originalText = handlePlainData(originalBasCode, p7param);
		// Returns true only when every signer verifies; otherwise an exception is thrown.
		// Certificate details and plain data are recorded on success.
		boolean rv = verifyP7Signatures(originalText, s, p7, p7param);
		return rv;
	}


	/**
	 * 验签方法，传入签名结果并验证返回boolean型结果（验签正确返回true，有错误则返回错误异常码）
	 * 
	 * @param signedResult
	 *            签名结果
	 * @param originalText
	 *            验签所用原文，不能为空
	 * @return true/false(验签结果正确返回true，不正确则返回false）
	 * @throws PNXCryptoException
	 *             SDK错误异常，包含错误码
	 */
	public boolean mofverify(byte[] signedResult, byte[] originalText) throws PNXCryptoException {
		// Both inputs are required; unlike verify there is no embedded-content fallback.
		if (signedResult == null) {
			throw new PNXCryptoException("C0200038", "签名数据为空");
		}
		if (originalText == null) {
			throw new PNXCryptoException("C0200038", "原文为空");
		}
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler temp = (HardHandler) cryptoHandler;
			try {
				session = temp.getSoftSession();
			} catch (PKIException e) {
				MLog.e("mofverify", "getSession", e);
				throw new PNXCryptoException("C0200038", "获取会话失败");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				MLog.e("mofverify", "getSession", e);
				throw new PNXCryptoException("C0200038", "获取会话失败");
			}
		}
		// The signature bytes are loaded as given, not Base64-wrapped as in verify. This path does
		// not update certEntry or vplaindata.
		try {
			MOFPKCS7 mp7 = new MOFPKCS7(session);
			mp7.load(signedResult);
			return mp7.verifyP7Sign(originalText, null);
		}
		catch (Throwable e) {
			MLog.e("mofverify", "mofverify", e);
			// Every Throwable, including Errors, is turned into C0200038 carrying the original
			// message.
			throw new PNXCryptoException("C0200038", e.getMessage());
		}
	}


	/**
	 * 验签方法，传入签名结果（BASE64编码）、证书并验证返回boolean型结果（验签正确返回true，有错误则返回错误异常码）
	 * 
	 * @param signedResult
	 *            签名结果(BASE64编码)
	 * @param originalText
	 *            验签所用原文，如果为空就直接从签名结果中提取(BASE64编码)
	 * @param cert
	 *            外部证书（验签所用证书，从外界传入）
	 * @return true/false(验签结果正确返回true，不正确则返回false）
	 * @throws PNXCryptoException
	 *             SDK错误异常，包含错误码
	 */
	public boolean verify(byte[] signedResult, byte[] originalText, byte[] cert) throws PNXCryptoException {
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler temp = (HardHandler) cryptoHandler;
			try {
				session = temp.getSoftSession();
			} catch (PKIException e) {
				MLog.e("verify", "PKIException", e);
				e.printStackTrace();
				throw new PNXCryptoException("C0200005");
			}
		}
		else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				MLog.e("verify", "PKIException", e);
				e.printStackTrace();
				throw new PNXCryptoException("C0200005");
			}
		}
		if (signedResult == null) {
			throw new PNXCryptoException("C0200015");
		}
		PKCS7 p7 = new PKCS7(session);
		try {
			// 在解码前，对签名值进行转码操作 与验签设置的Base64编码对应
			p7.load(Base64.encode(signedResult));
		} catch (Exception Ex) {
			throw new PNXCryptoException("C0200007", Ex);

		}
		P7Param p7param = null;
		try {
			p7param = p7.GetP7Cnt();
		} catch (PKIException e) {
			MLog.e("verify", "PKIException", e);
			throw new PNXCryptoException("C0200007", e);
		}
		p7.setSession(session);
		p7signInfo[] s = p7param.GetSignInfos();
		// 对原文进行转码操作 与验签设置的Base64编码对应
		byte[] originalBasCode = null;
		if (originalText != null) {
			originalBasCode = Base64.encode(originalText);
		} else {
			originalBasCode = originalText;
		}
		originalText = handlePlainData(originalBasCode, p7param);
		// Same flow as the two-argument verify, but each signer is checked against the caller's
		// certificate instead of the envelope's own certificates.
		boolean rv = verifyP7Signatures(originalText, s, p7, p7param, cert);
		return rv;
	}

	/**
	 * 解圈方法，传入签名结果（BASE64编码）并返回原文明文（BASE64解码的结果）
	 * 
	 * @param signedResult
	 *            签名结果(BASE64编码)
	 * @return 返回签名BASE64解码的结果（原文明文）
	 * @throws PNXCryptoException
	 *             SDK错误异常，包含错误码
	 */
	public byte[] getDataFromVerifyP7(byte[] signedResult) throws PNXCryptoException {
		// Parses the envelope and returns its embedded content without checking any signature.
		Session session = null;
		if (cryptoHandler instanceof HardHandler) {
			HardHandler temp = (HardHandler) cryptoHandler;
			try {
				session = temp.getSoftSession();
			} catch (PKIException e) {
				e.printStackTrace();
				throw new PNXCryptoException("C0200005");
			}
		} else {
			try {
				session = cryptoHandler.getSession();
			} catch (PKIException e) {
				e.printStackTrace();
				throw new PNXCryptoException("C0200005");
			}
		}
		if (signedResult == null) {
			throw new PNXCryptoException("C0200015");

		}
		PKCS7 p7 = new PKCS7(session);
		try {
			// 解码前，进行转码 与签名前转码对应
			p7.load(Base64.encode(signedResult));
		} catch (Exception Ex) {
			MLog.e("getDataFromVerifyP7", "Exception", Ex);
			throw new PNXCryptoException("C0200007", Ex);
		}

		P7Param p7param = null;
		try {
			p7param = p7.GetP7Cnt();
		} catch (PKIException e) {
			MLog.e("getDataFromVerifyP7", "PKIException", e);
			throw new PNXCryptoException("C0200007", e);
		}
		// GetSource is the value handlePlainData treats as absent when null, which can be returned
		// here too.
		return p7param.GetSource();
	}

	/**
	 * 验签证书函数
	 * 
	 */
	public boolean verifyPKCS7(byte[] p7, InputStream is) throws PNXCryptoException {
		// Uses the handler's normal session even for a HardHandler, unlike the verify methods.
		int vr = 0;
		try {
			PKCS7 p7mutilTh = new PKCS7(cryptoHandler.getSession());
			vr = p7mutilTh.load(p7);
			// Any load result other than 2 returns false without trying the stream verification.
			if (vr != 2) {
				return false;
			}
			return p7mutilTh.verifyP7Sign_os(is, null);
		} catch (Throwable t) {
			MLog.e("verifyPKCS7", "verifyPKCS7", t);
			// Any Throwable becomes C0200022 with its message.
			throw new PNXCryptoException("C0200022", t.getMessage());
		}
	}

	/**
	 * Checks each signer info in turn against originalText (null means the embedded content). A
	 * false result or PKIException throws C0200009 at once, so a true return means all signers
	 * passed; an empty signer list returns false without touching state.
	 */
	private boolean verifyP7Signatures(byte[] originalText, p7signInfo[] s, PKCS7 p7, P7Param p7param) throws PNXCryptoException {
		boolean rv = false;

		for (int i = 0; i < s.length; i++) {
			try {
				rv = p7.verifyP7Sign(p7param.GetSignInfos()[i], originalText, null);

				if (rv) {
					// Details come from the first certificate in the envelope, whatever the signer
					// index i.
					X509Cert cert = p7param.GetCerts()[0];
					certEntry = new CertEntry();
					certEntry.setIssuer(cert.getIssuer());
					// This static field is shared by all instances and threads; the last
					// successful verify anywhere overwrites it.
					CryptoConfigConstant.CERT_SERIALNUM_P7 = cert.getStringSerialNumber();
					certEntry.setStringSerialNumber(cert.getStringSerialNumber());
					certEntry.setSubject(cert.getSubject());
					certEntry.setNotBefore(cert.getNotBefore());
					certEntry.setNotAfter(cert.getNotAfter());
					certEntry.setBase64Cert(new String(Base64.encode(cert.getEncoded())));

					// For an attached envelope verified without external text, the recorded plain
					// data is the embedded content.
					if (originalText == null) {
						vplaindata = p7param.GetSource();
					} else {
						vplaindata = originalText;
					}

				}

			} catch (PKIException e) {
				MLog.e("verifyP7Signatures", "PKIException", e);
				throw new PNXCryptoException("C0200009");
			}
			if (!rv) {
				throw new PNXCryptoException("C0200009");
			}
		}
		return rv;
	}

	/**
	 * Same loop as the four-argument overload, but the caller's certificate is passed as the only
	 * candidate for every signer, and its details are recorded.
	 */
	private boolean verifyP7Signatures(byte[] originalText, p7signInfo[] s, PKCS7 p7, P7Param p7param, byte[] pubCert) throws PNXCryptoException {
		boolean rv = false;
		for (int i = 0; i < s.length; i++) {
			try {
				// The external bytes are parsed again on each iteration; a parse failure is a
				// PKIException and so becomes C0200009.
				X509Cert x509Cert = new X509Cert(pubCert);
				X509Cert[] c = new X509Cert[1];
				c[0] = x509Cert;
				rv = p7.verifyP7Sign(p7param.GetSignInfos()[i], originalText, c);
				if (rv) {
					X509Cert cert = x509Cert;
					certEntry = new CertEntry();
					certEntry.setIssuer(cert.getIssuer());
					CryptoConfigConstant.CERT_SERIALNUM_P7 = cert.getStringSerialNumber();
					certEntry.setStringSerialNumber(cert.getStringSerialNumber());
					certEntry.setSubject(cert.getSubject());
					certEntry.setNotBefore(cert.getNotBefore());
					certEntry.setNotAfter(cert.getNotAfter());
					certEntry.setBase64Cert(new String(Base64.encode(cert.getEncoded())));

					if (originalText == null) {
						vplaindata = p7param.GetSource();
					} else {
						vplaindata = originalText;
					}
				}

			} catch (PKIException e) {
				MLog.e("verifyP7Signatures", "PKIException", e);
				throw new PNXCryptoException("C0200009");

			}
			if (!rv) {
				throw new PNXCryptoException("C0200009");
			}
		}
		return rv;
	}

	/**
	 * Decides the text used for verification. Example: an attached envelope with null
	 * paramPlainData returns null; a detached envelope with Base64 of "abc" returns the bytes
	 * "abc".
	 */
	private byte[] handlePlainData(byte[] paramPlainData, P7Param p7param) throws PNXCryptoException {
		byte[] p7OriText = p7param.GetSource();
		/* Handler P7 original text and parameter plain data */
		if (p7OriText != null) {
			if (paramPlainData != null) {
				throw new PNXCryptoException("C0200010");
			} else {
				return null;
			}
		} else {
			if (paramPlainData != null) {
				/*
				 * 前面对原文进行了Base64编码，所以在使用前需要进行解码
                */
			    return Base64.decode(paramPlainData);

			} else {
				throw new PNXCryptoException("C0200011");
			}
		}
	}

	/**
	 * 获取签名所用原文，针对签名类型为DETACH签名类型而言，通常需要保存签名结果和外部原文作为最终数据结果
	 * 
	 * @return 返回签名所用原文明文（明文）
	 */
	public byte[] getPlainDta() {
		// Filled only by the four- and five-argument verifyP7Signatures on success.
		return vplaindata;
	}

	/**
	 * 根据证书，获取证书内容
	 * 
	 * @return 返回证书内容（为CertEntry对象）
	 */
	public CertEntry getCertEntry() {
		// Same lifecycle as vplaindata: null until a verify succeeds, then the last signer
		// recorded.
		return certEntry;
	}

	/**
	 * 根据摘要签名算法,获取签名算法
	 * 
	 * @param alg
	 *            签名输入参数的摘要签名算法
	 * @return 返回对应的签名算法名称
	 * @throws PNXCryptoException
	 *             SDK错误异常
	 */
	private String convertAlg(String alg) throws PNXCryptoException {
		// Case-insensitive match on four names: "sha256" gives SHA256withRSAEncryption and "sm3"
		// gives SM3withSM2Encryption. Anything else, including "SHA-256", throws C0200017. Callers
		// trim the input, but surrounding spaces are not handled here.
		String result;
		{
			if (alg.equalsIgnoreCase("SHA1")) {
				result = "SHA1withRSAEncryption";
			} else if (alg.equalsIgnoreCase("SHA256")) {
				result = "SHA256withRSAEncryption";
			} else if (alg.equalsIgnoreCase("MD5")) {
				result = "MD5withRSAEncryption";
			} else if (alg.equalsIgnoreCase("SM3")) {
				result = "SM3withSM2Encryption";
			} else {
				throw new PNXCryptoException("C0200017");
			}
			return result;
		}
	}
}
