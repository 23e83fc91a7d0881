package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.ida.util.pki.encoders.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the IAM password token: AES/ECB/PKCS5Padding with the key text's bytes, Base64 out.
 */
public class PwdAes {

	/**
	 * @param key 16, 24 or 32 characters
	 */
	public static String aesEncrypt(String data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return new String(Base64.encode(cipher.doFinal(data.getBytes("UTF-8"))), "UTF-8");
	}
}
