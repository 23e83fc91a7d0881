/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key and IV derived from phoneImsi.
 * The SHA-256 digest of the IMSI supplies the key from its first half and the IV from its second
 * half, so one IMSI always gives the same pair. Base64 ciphertext from generateKeyTemp, passed to
 * generateSourceTemp with the same IMSI, yields the original text.
 */
package cn.com.talvevo.mctk.auth.utils;

import android.text.TextUtils;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.UnsupportedEncodingException;

public class ImsEncryptUtil {
    public static String generateKeyTemp(String readResult, String phoneImsi) {
        String userKey = "";
        JCrypto jcrypto = JCrypto.getInstance();
        try {
            jcrypto.initialize("JSOFT_LIB", null);
            Session session = jcrypto.openSession("JSOFT_LIB", null);
            //生成密钥
            byte[] SHA256 = session.digest(new Mechanism("SHA256"), phoneImsi.getBytes());
            byte[] sm4Keys = new byte[16];
            byte[] sm4IVs = new byte[16];
            // The 32-byte digest is split so that bytes 0 to 15 become the key and bytes 16 to 31
            // become the IV.
            System.arraycopy(SHA256, 0, sm4Keys, 0, sm4Keys.length);
            System.arraycopy(SHA256, 16, sm4IVs, 0, sm4IVs.length);
            JKey encKey = new JKey("AES", sm4Keys);
            //加密
            Mechanism enMechanism = new Mechanism("AES/CBC/PKCS7Padding");
            CBCParam param = new CBCParam();
            param.setIv(sm4IVs);
            enMechanism.setParam(param);
            // The plaintext is also encoded with the default charset, while generateSourceTemp
            // decodes it as UTF-8; the two agree when the default is UTF-8.
            byte[] encResult = session.encrypt(enMechanism, encKey, readResult.getBytes());
            userKey = new String(Base64.encode(encResult), "UTF-8");
        } catch (PKIException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return userKey;
    }

    public static String generateSourceTemp(String encrytString, String phoneImsi) {
        String source = "";
        try {
            // Null or empty input returns "" without initializing any crypto.
            if(!TextUtils.isEmpty(encrytString)){
                JCrypto jcrypto = JCrypto.getInstance();
                jcrypto.initialize("JSOFT_LIB", null);
                Session session = jcrypto.openSession("JSOFT_LIB", null);
                byte[] SHA256 = session.digest(new Mechanism("SHA256"), phoneImsi.getBytes());
                byte[] sm4Keys = new byte[16];
                byte[] sm4IVs = new byte[16];
                System.arraycopy(SHA256, 0, sm4Keys, 0, sm4Keys.length);
                System.arraycopy(SHA256, 16, sm4IVs, 0, sm4IVs.length);
                JKey encKey = new JKey("AES", sm4Keys);
                //解密
                Mechanism enMechanism = new Mechanism("AES/CBC/PKCS7Padding");
                CBCParam param = new CBCParam();
                param.setIv(sm4IVs);
                enMechanism.setParam(param);
                // The input must be Base64 of AES/CBC/PKCS7 ciphertext made with the same IMSI;
                // otherwise decryption fails with a PKIException, rethrown as an
                // IllegalStateException.
                byte[] encResult = session.decrypt(enMechanism, encKey, Base64.decode(encrytString));
                source = new String(encResult, "UTF-8");
            }
        } catch (PKIException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return source;
    }

}
