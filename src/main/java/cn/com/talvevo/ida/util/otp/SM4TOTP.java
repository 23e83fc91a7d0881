/*
 * Computes GM TOTP values by SM4-CBC encrypting the zero-padded input block under the key, with a
 * zero IV and no padding. Only the final 16-byte ciphertext block is kept as the value to
 * truncate. The overloads match those of the SM3 variant.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.util.Date;

/**
 * 
 * @description TOTP SM4
 */
public class SM4TOTP extends GMTOTP {

	public SM4TOTP(byte[] secretKey) throws PKIException {
		super(secretKey, null);
	}

	public SM4TOTP(byte[] secretKey, Session session) throws PKIException {
		super(secretKey, session);
	}
	
	@Override
	protected byte[] process(byte[] key, byte[] id, Session session) throws PKIException {
		try {
			Mechanism sm4Mech = Mechanisms.SM4_CBC.clone();
			CBCParam param = new CBCParam().setIv2This(new byte[16]);
			sm4Mech.setParam2This(param).setPad(false);
			byte[] secretKey;
			// Longer keys are cut to 16 bytes by copyOf; the base constructor rejects keys shorter
			// than 16.
			if (key.length == 16) {
				secretKey = key.clone();
			} else {
				secretKey = ArraysUtil.copyOf(key, 16);
			}

			// Rounds up to whole 16-byte blocks with trailing zeros, so a 20-byte block becomes 32
			// bytes.
			byte[] sourceData = new byte[(id.length + 15) / 16 * 16];
			System.arraycopy(id, 0, sourceData, 0, id.length);
			byte[] output = session.encrypt(sm4Mech, new JKey("SM4", secretKey), sourceData);
			byte[] output1 = ArraysUtil.copyOfRange(output, output.length - 16, output.length);
			return output1;
		} catch (Exception e) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0203, e);
		}
	}

	public String generateSM4TOTP(Date time) throws PKIException {
		return this.generateGMTOTP(time, 0, null, 0);
	}

	public String generateSM4TOTP(Date time, int offset) throws PKIException {
		return this.generateGMTOTP(time, 0, null, offset);
	}

	public String generateSM4TOTP(Date time, int counter, byte[] challenge, int offset) throws PKIException {
		return this.generateGMTOTP(time, counter, challenge, offset);
	}
}
