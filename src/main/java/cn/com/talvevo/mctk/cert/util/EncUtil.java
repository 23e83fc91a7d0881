/*
 * Encrypts and decrypts payloads with a per-message SM4 key: a random header is written in front
 * of the ciphertext, and the key is the first 16 bytes of the SM3 digest of that header. encData
 * writes and decData reads the same layout through cipher streams built with
 * NetPropertiesUtil.getTag().
 */
package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.ida.util.io.CipherInputStream;
import cn.com.talvevo.ida.util.io.CipherOutputStream;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.mctk.net.utils.NetPropertiesUtil;

import java.io.IOException;
import java.security.SecureRandom;

public class EncUtil {
	public static byte[] encData(byte[] data) throws IOException,
			PKIException {
		CipherOutputStream cos = new CipherOutputStream(
				NetPropertiesUtil.getTag());
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
		SecureRandom sr = new SecureRandom();
		// Masking keeps the header length within 0 to 255 so it fits the single length byte; e.g.
		// nextInt() = 0x12345 gives 0x45 = 69 header bytes, and 0 gives an empty header.
		int len = sr.nextInt() & (0x0Ff);
		cos.write(len);
		byte[] header = new byte[len];
		sr.nextBytes(header);
		cos.write(header);
		
		// 对 header通过单向散列函数计算密钥..
		byte[] dig = session.digest(Mechanisms.SM3, header);
		// 采用加密算法加密数据
		cos.write(session.encrypt(
				Mechanisms.SM4_ECB,
				new JKey("SM4", ArraysUtil.copyOf(dig, 16)), data));
		return cos.toByteArray();
	}

	public static byte[] decData(byte[] data) throws IOException,
			PKIException {
		JCrypto jcrypto = JCrypto.getInstance();
		try {
			jcrypto.initialize("JSOFT_LIB", null);
		} catch (PKIException e) {
		}
		CipherInputStream cis = new CipherInputStream(data,
				NetPropertiesUtil.getTag());
		Session session = jcrypto.openSession("JSOFT_LIB");
		// Reads the layout encData writes: one length byte, that many header bytes, then
		// everything still available as ciphertext.
		int len = cis.read();
		byte[] header = new byte[len];
		cis.read(header);
		byte[] left = new byte[cis.available()];
		cis.read(left);
		// 对 header通过单向散列函数计算密钥..
		byte[] dig = session.digest(Mechanisms.SM3, header);
		// 采用加密算法解密数据
		return session.decrypt(
				Mechanisms.SM4_ECB,
				new JKey("SM4", ArraysUtil.copyOf(dig, 16)), left);
	}
}
