/*
 * Encrypts data under a key derived from a random header and writes the result into a
 * CipherOutputStream created with tag, returning its bytes. The order written is the header
 * length, then the header bytes, then the SM4-ECB ciphertext.
 */
package cn.com.talvevo.mctk.net.utils;

import cn.com.talvevo.ida.util.io.CipherOutputStream;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.IOException;
import java.security.SecureRandom;

public class EncDataUtil
{
    public static byte[] encData(byte[] data, String tag) throws IOException,PKIException
    {
        CipherOutputStream cos = new CipherOutputStream(tag);

        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        SecureRandom sr = new SecureRandom();
        // Masking with 0xff keeps the length in 0..255, so it can be written as a single value
        // just before the header; 0 gives an empty header.
        int len = sr.nextInt() & 0xff;
        cos.write(len);
        byte[] header = new byte[len];
        sr.nextBytes(header);
        cos.write(header);
        // The SM4 key is the first 16 bytes of the header's SM3 digest (SM3 yields 32), which
        // matches SM4's 128-bit key size.
        byte[] dig = session.digest(Mechanisms.SM3, header);
        cos.write(session.encrypt(Mechanisms.SM4_ECB,
                new JKey("SM4", ArraysUtil.copyOf(dig, 16)), data));
        return cos.toByteArray();
    }
    
}
