/*
 * Supplies HMAC-SHA512 as the algorithm behind the shared TOTP code generation in SHATOTP.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * 
 * @description TOTP SHA512
 */
public class SHA512TOTP extends SHATOTP {

	public SHA512TOTP(byte[] secretKey) throws PKIException {
		super(secretKey);
	}

	@Override
	String getHMac() {
		return "HMACSHA512";
	}
}
