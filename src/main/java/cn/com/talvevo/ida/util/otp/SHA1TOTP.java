/*
 * Supplies HMAC-SHA1 as the algorithm behind the shared TOTP code generation in SHATOTP.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * 
 * @description TOTP SHA1
 */
public class SHA1TOTP extends SHATOTP {

	public SHA1TOTP(byte[] secretKey) throws PKIException {
		super(secretKey);
	}

	@Override
	String getHMac() {
		return "HMACSHA1";
	}
}
