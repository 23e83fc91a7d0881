package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.PKCS1SignerManager;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.Serializable;

/**
 * PKCS#1签名类，提供数字签名、验签等方法
 */
public class PKCS1Signer extends PNXClientSupport<PKCS1SignerManager> implements Serializable {

	/**
	 * Fixed serialization id. Changing it stops previously serialized instances from loading.
	 */
	private static final long serialVersionUID = 2789722242009262725L;

	/**
	 * The manager is built with its defaults; the three-argument constructor sets context, binding
	 * and digest instead.
	 */
	public PKCS1Signer() {
		super (new PKCS1SignerManager ());
	}
	
	/**
	 * Only this manager gets the handler; there is no second manager here.
	 */
	public void setHandler (ICryptoHandler handler) {
	    pnxManager.setHandler (handler);
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 * @param providerPkcs1
	 *            绑定标识
	 * @param pkcsOneSignatureId
	 *            摘要算法
	 */
	public PKCS1Signer (PnxContext context, String providerPkcs1,
			String pkcsOneSignatureId) {
		super (new PKCS1SignerManager (context, providerPkcs1, pkcsOneSignatureId));
	}

	/**
     * 数字签名
     *
     * @param plainData 待签名原文
     * @param certAlias 证书别名
     *
     * @return 返回待签名原文的数字签名
     * @throws PNXCryptoException 在签名过程中出现异常
     */
	public byte[] sign (byte[] plainData, String certAlias) throws PNXCryptoException {
		return pnxManager.sign (plainData, certAlias);
	}

    /**
     * 数字签名
     *
     * @param plainData 待签名原文
     * @param certAlias 证书别名
     * @param isHash 原文是否为摘要数据
     *
     * @return 返回待签名原文的数字签名
     * @throws PNXCryptoException 在签名过程中出现异常
     */
	public byte[] sign (byte[] plainData, String certAlias,
			boolean isHash) throws PNXCryptoException {
	    // When isHash is true, plainData is taken as an already computed digest rather than raw
	    // data.
	    return pnxManager.sign (plainData, certAlias, isHash);
    }

	
	/**
     * 数字签名
     *
     * @param plainData 待签名原文
     *
     * @return 返回待签名原文的数字签名
     * @throws PNXCryptoException 在签名过程中出现异常
     */
    public byte[] sign (byte[] plainData) throws PNXCryptoException {
        // No alias is passed, so the choice of key is left entirely to the manager.
        return pnxManager.sign (plainData);
    }
	
	/**
	 * 数字验证签名
	 * 
	 * @param plainData
	 *            原文
	 * @param signedData
	 *            待验签的数据
	 * @param certAlias
	 *            签名时使用的证书别名
	 * 
	 * @return 返回验证签名真伪
	 * @throws PNXCryptoException
	 */
	public boolean verify (byte[] plainData, byte[] signedData, String certAlias) throws PNXCryptoException{
	    return pnxManager.verify (plainData, signedData, certAlias);
	}

	/**
	 * The argument order is plainData first, then signedData. PKCS7Signer.verify uses the opposite
	 * order.
	 */
	public boolean verify (byte[] plainData, byte[] signedData,
			String certAlias, boolean isHash) throws PNXCryptoException {
		return pnxManager.verify (plainData, signedData, certAlias, isHash);
	}

	public boolean verifyByCert (byte[] plainData, byte[] signedData, byte[] certB64)
			throws PNXCryptoException {
		return pnxManager.verifyByCert (plainData, signedData, certB64);
	}

	public boolean verifyByCert (byte[] plainData, byte[] signedData, byte[] certB64, boolean isHash)
			throws PNXCryptoException {
		// isHash has the same meaning as in sign: plainData is already a digest.
		return pnxManager.verifyByCert (plainData, signedData, certB64, isHash);
	}

	/**
	 * 数字验证签名
	 * 
	 * @param plainData
	 *            原文
	 * @param signedData
	 *            待验签的数据
	 * @param pubkey
	 *            签名时使用的公钥
	 * 
	 * @return 返回验证签名真伪
	 * @throws PNXCryptoException
	 * @throws PKIException
	 */
	public boolean verifyByPubKey (byte[] plainData, byte[] signedData, byte[] pubkey)
			throws PNXCryptoException, PKIException {
		// This method can also throw PKIException unwrapped, unlike the other verify methods.
		return pnxManager.verifyByPubkey (plainData, signedData, pubkey);
	}
	
	/**
	 * 获取证书条目
	 * @return
	 */
	public CertEntry getCertEntry () {
	    return pnxManager.getCertEntry ();
	}

	public void setDigestAlg (String digestAlg) {
	    // Writes straight into the manager field. The value persists for every later call on this
	    // instance.
	    pnxManager.digestAlg = digestAlg;
	}
	
	public void setCertPwd (String certPwd) {
	    // Stored on the manager and reused by later signing calls on this instance.
	    pnxManager.certPwd = certPwd;
	}

	@Override
	protected String getErrorInfo (String errCode) {
		return CryptoExceptionCodeDec.getDec(errCode);
	}
}
