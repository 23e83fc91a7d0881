/*
 * Computes GM TOTP values from the SM3 digest of the key followed by the input block; the 32-byte
 * digest passes the length check in truncate. The short overloads use only the time, passing
 * counter 0 and no challenge, so both are left out of the block.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.util.Date;

/**
 * 
 * @description TOTP SM3
 */
public class SM3TOTP extends GMTOTP {

	public SM3TOTP(byte[] secretKey) throws PKIException {
		super(secretKey, null);
	}

	public SM3TOTP(byte[] secretKey, Session session) throws PKIException {
		super(secretKey, session);
	}
	
	@Override
	protected byte[] process(byte[] key, byte[] id, Session session) throws PKIException {
		return session.digest(Mechanisms.SM3, ArraysUtil.concat(key, id));
	}

	public String generateSM3TOTP(Date time) throws PKIException {
		return this.generateGMTOTP(time, 0, null, 0);
	}

	public String generateSM3TOTP(Date time, int offset) throws PKIException {
		return this.generateGMTOTP(time, 0, null, offset);
	}

	public String generateSM3TOTP(Date time, int counter, byte[] challenge, int offset) throws PKIException {
		return this.generateGMTOTP(time, counter, challenge, offset);
	}
}
