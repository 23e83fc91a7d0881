package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.PKCS7SignerManager;

import java.io.InputStream;
import java.io.Serializable;

/**
 * PKCS#7签名类，提供数字签名、验签等方法
 */
public class PKCS7Signer extends PNXClientSupport<PKCS7SignerManager> implements Serializable {

	/**
	 * Fixed serialization id. Changing it stops previously serialized instances from loading.
	 */
	private static final long serialVersionUID = 7164750916287275326L;

	public PKCS7Signer() {
		super(new PKCS7SignerManager());
	}

	public void setHandler(ICryptoHandler handler) {
		pnxManager.setHandler(handler);
	}

	/**
	 * 构造函数
	 * 
	 * @param pkcsSevenSignTypeId
	 *            签名类型
	 * @param mechanismId
	 *            摘要算法
	 */
	public PKCS7Signer(String pkcsSevenSignTypeId, String mechanismId) {
		// Signature type and digest are fixed at construction. setSignType and setDigestAlg can
		// overwrite them later.
		super(new PKCS7SignerManager(pkcsSevenSignTypeId, mechanismId));
	}

	/**
	 * 数字签名
	 * 
	 * @param plainData
	 *            待签名原文
	 * 
	 * @return 返回待签名原文的数字签名
	 * @throws PNXCryptoException
	 *             在签名过程中出现异常
	 */
	public byte[] sign(byte[] plainData) throws PNXCryptoException {
		return pnxManager.sign(plainData);
	}

	/**
	 * Signs with the named certificate, leaving certificate and CRL inclusion to the manager's
	 * defaults.
	 */
	public byte[] sign(byte[] plainData, String certAlias) throws PNXCryptoException {
		return pnxManager.sign(plainData, certAlias);
	}
	
	/**
	 * 可指定是否携带证书和CRL的签名方法
	 * 
	 * @param plainData
	 *            原文
	 * @param certAlias
	 *            证书别名
	 * @param isHaveCert
	 *            是否携带证书
	 * @param isHaveCrl
	 *            是否携带CRL
	 * 
	 * @return 返回待签名原文的数字签名
	 * @throws PNXCryptoException
	 *             在签名过程中出现异常
	 */
	public byte[] sign(byte[] plainData, String certAlias, boolean isHaveCert, boolean isHaveCrl)
			throws PNXCryptoException {
		return pnxManager.sign(plainData, certAlias, isHaveCert, isHaveCrl);
	}

	/**
	 * 
	 * @param plainData
	 *            原文
	 * @param servName
	 *            服务方标识
	 * @param certAlias
	 *            证书别名
	 * @return
	 * @throws PNXCryptoException
	 */
	public final byte[] mofSign(byte[] plainData, byte[] servName, String certAlias)
			throws PNXCryptoException {
		// The public name mofSign maps to the manager's mofsign. The method is final, so
		// subclasses cannot change it.
		return pnxManager.mofsign(plainData, servName, certAlias);
	}

	/**
	 * 数字验签
	 * 
	 * @param signedData
	 *            签名包
	 * @param plainData
	 *            原文
	 * @return 返回验签结果
	 * @throws PNXCryptoException
	 *             在验签过程中出现异常
	 */
	public boolean verify(byte[] signedData, byte[] plainData) throws PNXCryptoException {
		// The argument order is signedData first, then plainData. This is the reverse of
		// PKCS1Signer.verify.
		return pnxManager.verify(signedData, plainData);
	}

	/**
	 * 数字验签
	 * 
	 * @param signedData
	 *            签名包
	 * @param plainData
	 *            原文
	 * @param pubCert
	 *            签名证书
	 * @return 返回验签结果
	 * @throws PNXCryptoException
	 *             在验签过程中出现异常
	 */
	public boolean verify(byte[] signedData, byte[] plainData, byte[] pubCert) throws PNXCryptoException {
		return pnxManager.verify(signedData, plainData, pubCert);
	}

	public final boolean mofVerify(byte[] signedData, byte[] plainData)
			throws PNXCryptoException {
		// This method is final like mofSign, and pairs with it on the verifying side.
		return pnxManager.mofverify(signedData, plainData);
	}

	public boolean verifyPKCS7(byte[] p7Data, InputStream is) throws PNXCryptoException {
		return pnxManager.verifyPKCS7(p7Data, is);
	}

	/**
	 * 从 p7 包中获取签名原文
	 * 
	 * @param signedData
	 * @return
	 * @throws PNXCryptoException
	 */
	public byte[] getDataFromVerifyP7(byte[] signedData) throws PNXCryptoException {
		return pnxManager.getDataFromVerifyP7(signedData);
	}

	/**
	 * 获取证书条目内容
	 * 
	 * @return
	 */
	public CertEntry getCertEntry() {
		return pnxManager.getCertEntry();
	}

	/**
	 * 获取签名原文
	 * 
	 * @return
	 */
	public byte[] getPlainDta() {
		// The name getPlainDta is kept as is to match the manager method.
		return pnxManager.getPlainDta();
	}

	public void setCertPwd(String certPwd) {
		// Stored on the manager and reused by later calls on this instance.
		pnxManager.certPwd = certPwd;
	}

	/**
	 * 外部传入签名类型
	 * 
	 * @param signType
	 */
	public void setSignType(String signType) {
		// Overwrites the type given in the constructor for all later calls.
		pnxManager.signType = signType;
	}

	public void setDigestAlg(String digestAlg) {
		// Overwrites the digest given in the constructor for all later calls.
		pnxManager.digestAlg = digestAlg;
	}

	@Override
	protected String getErrorInfo(String errCode) {
		return CryptoExceptionCodeDec.getDec(errCode);
	}
}
