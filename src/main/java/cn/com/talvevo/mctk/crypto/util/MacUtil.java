/*
 * Computes a MAC over a message with a caller-supplied key, opening a new crypto session on each
 * call and turning any failure into a PNXCryptoException.
 */
package cn.com.talvevo.mctk.crypto.util;

import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.log.config.MLog;

/**
 * mac计算 工具类
 * 
 *
 */
public class MacUtil {

	/**
	 * mac计算
	 * @param algEnum 可以选取的算法为MACAlgEnum中的值
	 * @param macKey mac计算密钥
	 * @param sourceData 原文，待摘要处理的数据，如消息报文
	 * @return 返回mac值
	 * @throws PNXCryptoException 计算异常时抛出
	 */
	public static  byte[] mac(MACAlgEnum algEnum, byte[] macKey, byte[] sourceData) throws PNXCryptoException {
		try {
			// The key bytes are always wrapped as a DESede key, whichever mechanism algEnum
			// selects.
			JKey key = new JKey("DESede", macKey);
			JCrypto jcrypto = JCrypto.getInstance();
			// The library is initialized on every call before the session is opened, and
			// openSession uses the same provider name.
			jcrypto.initialize("JSOFT_LIB", null);
			// 生成session
			Session session = jcrypto.openSession("JSOFT_LIB");		
			// mac计算
			byte[] mac = session.mac(algEnum.getMechanism(), key,sourceData);
			return mac;
		}catch (Throwable e) {
			MLog.e("mac", "Throwable", e);
			// Because Throwable is caught, errors as well as exceptions surface as code C0200036,
			// with the cause attached.
			throw new PNXCryptoException("C0200036", e);
		}
	}
	

}
