package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.manager.PKCS7SignerAndroidManager;

import java.io.Serializable;

/**
 * 适用于Android上的<em>PKCS#7</em>验签专用的签名工具类，不能进行签名操作
 */
public class PKCS7SignerAndroid extends PNXClientSupport<PKCS7SignerAndroidManager> implements Serializable {

	private static final long serialVersionUID = -6627590649779238955L;

	public PKCS7SignerAndroid() {
		super (new PKCS7SignerAndroidManager ());
	}

	/**
	 * 调用者在创建该类后，应该立刻调用该方法或{@link #verify(byte[], byte[])}方法
	 * <p>
	 * 验证P7数据的数字签名
	 * @see #verify(byte[], byte[])
	 * @param apkPkcs7 P7数据
	 * @param src 原文
	 * @param certs 证书序列或者证书链的DERENC编码数组
	 * @throws PNXCryptoException 验证发生未知问题
	 * @return 验证结果真伪性(true to real signature)
	 */
	public boolean verify (byte[] apkPkcs7, byte[] src, String[] certs) throws PNXCryptoException {
	    // All three inputs must be set before verify(). A null certs value is passed on unchanged.
	    pnxManager.setCerts (certs);
		pnxManager.setPkcs7 (apkPkcs7);
		pnxManager.setSrc (src);
		
		// The manager verifies only the state set just above, so the inputs of earlier calls are
		// replaced.
		return pnxManager.verify();
	}
	
	/**
	 * 调用者在创建该类后，应该立刻调用该方法或{@link #verify(byte[], byte[], String[])}方法
	 * @param apkPkcs7 P7数据
	 * @param src 原文
	 * @return
	 * @throws PNXCryptoException
	 */
	public boolean verify (byte[] apkPkcs7, byte[] src) throws PNXCryptoException {
	    // Delegates with certs set to null, so no certificate list is supplied.
	    return verify (apkPkcs7, src, null);
	}

	/**
	 * 验证根证书
	 * <p>
	 * <em>使用该方法时，必须保证调用前已经调用过{@link #verify(byte[], byte[], String[])}
	 * 或{@link #verify(byte[], byte[])}</em>
	 * @param rootCert 根证书
	 * @return 验证是否通过
	 * @throws PNXCryptoException 验证发生未知问题
	 */
	public boolean verifyRoot (String rootCert) throws PNXCryptoException {
		// This relies on state left by the last verify call. Calling it first has no such input.
		return pnxManager.verifyRoot (rootCert);
	}
	
	/**
	 * The certificate array is handed to the manager; this overload is independent of the
	 * single-cert one.
	 */
	public boolean verifyRoot (String[] certs) throws PNXCryptoException {
	    return pnxManager.verifyRoot (certs);
	}
	
	@Override
	protected String getErrorInfo (String errCode) {
		return CryptoExceptionCodeDec.getDec(errCode);
	}
}
