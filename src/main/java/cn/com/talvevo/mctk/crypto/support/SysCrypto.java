/*
 * Symmetric and public-key encryption for a client, passed through to the SysCryptoManager held by
 * the base class. The symmetric methods handle strings, byte arrays and streams. Each of them
 * catches any Throwable, logs it under TAG and rethrows a PNXCryptoException that keeps the
 * original message and cause: C0200029 for encryption and C0200030 for decryption. The public-key
 * methods and genSysKey have no catch, so whatever the manager throws reaches the caller
 * unchanged.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.SysCryptoManager;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * 对称密钥加解密接口
 * 
 */
public class SysCrypto extends PNXClientSupport<SysCryptoManager> implements Serializable {
    
    /**
     * getClass() gives the runtime class, so a subclass logs under its own simple name rather than
     * SysCrypto.
     */
    private String TAG = getClass().getSimpleName();

    public SysCrypto() {
        super(new SysCryptoManager());
    }

    public void setHandler(ICryptoHandler handler) {
        pnxManager.setHandler(handler);
    }

    /**
     * The String overload of the manager decides how plainData becomes bytes. The error mapping
     * matches the byte[] variant below.
     */
    public byte[] encrypt(String plainData, byte[] key, SysAlgEnum algMark, byte[] iv) throws PNXCryptoException {
        try {
            return pnxManager.encrypt(plainData, key, algMark, iv);
        } catch (Throwable e) {
            // Throwable includes Errors, so even an OutOfMemoryError arrives as a
            // PNXCryptoException with code C0200029.
            MLog.e(TAG, "encrypt", e);
            throw new PNXCryptoException("C0200029", e.getMessage(), e);
        }
        
    }

    public byte[] encrypt(byte[] plainData, byte[] key, SysAlgEnum algMark, byte[] iv) throws PNXCryptoException {
        try {
            return pnxManager.encrypt(plainData, key, algMark, iv);
        } catch (Throwable e) {
            MLog.e(TAG, "encrypt", e);
            throw new PNXCryptoException("C0200029", e.getMessage(), e);
        }
    }

    /**
     * Ciphertext given as a String goes to the manager's String overload. Any failure becomes
     * C0200030.
     */
    public byte[] decrypt(String encedData, byte[] key, SysAlgEnum algMark, byte[] iv) throws PNXCryptoException {
        try {
            return pnxManager.decrypt(encedData, key, algMark, iv);
        } catch (Throwable e) {
            MLog.e(TAG, "decrypt", e);
            throw new PNXCryptoException("C0200030", e.getMessage(), e);
        }
    }

    public byte[] decrypt(byte[] encedData, byte[] key, SysAlgEnum algMark, byte[] iv) throws PNXCryptoException {
        try {
            return pnxManager.decrypt(encedData, key, algMark, iv);
        } catch (Throwable e) {
            MLog.e(TAG, "decrypt", e);
            throw new PNXCryptoException("C0200030", e.getMessage(), e);
        }
    }

    /**
     * Reads sourceData and writes to out through the manager, returning the long it reports. Any
     * failure during the stream becomes C0200029.
     */
    public long flowEncrypt(InputStream sourceData, byte[] key, SysAlgEnum algMark, byte[] iv, OutputStream out) throws PNXCryptoException {
        try {
            return pnxManager.flowEncrypt(sourceData, key, algMark, iv, out);
        } catch (Throwable e) {
            MLog.e(TAG, "flowEncrypt", e);
            throw new PNXCryptoException("C0200029", e.getMessage(), e);
        }
        
    }

    /**
     * Same shape as flowEncrypt, but failures map to C0200030.
     */
    public long flowDecrypt(InputStream encryptedData, byte[] key, SysAlgEnum algMark, byte[] iv, OutputStream out) throws PNXCryptoException {
        try {
            return pnxManager.flowDecrypt(encryptedData, key, algMark, iv, out);
        } catch (Throwable e) {
            MLog.e(TAG, "flowDecrypt", e);
            throw new PNXCryptoException("C0200030", e.getMessage(), e);
        }
    }

    public byte[] asyEncrypt(String plainData, String base64EnDerCert) throws PNXCryptoException {
        // 原文为Base64编码，先解码再加密
        return pnxManager.asyEncrypt (Base64.decode(plainData), base64EnDerCert);
    }

	/**
	 * Same as the four-argument asyDecrypt with cert set to null.
	 */
	public byte[] asyDecrypt(String data, String keyAlias,
			String keyPwd) throws PNXCryptoException {
		return pnxManager.asyDecrypt (data, keyAlias, keyPwd, null);
	}
	
	/**
	 * SM2非对称加密
	 * 
	 * @param src   原文字节数据
	 * @param publicKey 公钥
	 * @return
	 * @throws PNXCryptoException
	 */
    public byte[] asySMEncrpt(byte[] src, byte[] publicKey) throws PNXCryptoException {
        // No catch here, so exceptions from the manager's asySMEncrypt pass through unwrapped.
        return pnxManager.asySMEncrypt(src, publicKey);
    }

    /**
     * RSA非对称加密
     * 
     * @param src   原文字节数据
     * @param publicKey 公钥
     * @return
     * @throws PNXCryptoException
     */
    public byte[] asyRSAEncrpt(byte[] src, byte[] publicKey) throws PNXCryptoException {
        return pnxManager.asyRSAEncrypt(src, publicKey);
    }
	
	/**
     * 非对称解密
     * 
     * @param plainData 密文
     * @param keyAlias  私钥别名
     * @param keyPwd    私钥密码
     * @param cert      证书，可填null
     * @return
     * @throws PNXCryptoException
     */
	public byte[] asyDecrypt(String plainData, String keyAlias, String keyPwd,
            String cert) throws PNXCryptoException {
        return pnxManager.asyDecrypt (plainData, keyAlias, keyPwd, cert);
    }

	/**
	 * 对称密钥生成
	 * 
	 * @param size 密钥长度
	 * @return
	 * @throws PNXCryptoException
	 */
	public byte[] genSysKey(int size) throws PNXCryptoException {
		// size is passed on without any check here, so rules on its range belong to the manager.
		return pnxManager.genSysKey(size);
	}

	/**
	 * Resolves an error code such as C0200029 or C0200030 to its description for the base class.
	 */
	@Override
	protected String getErrorInfo(String errCode) {
		return CryptoExceptionCodeDec.getDec(errCode);
	}
}
