/*
 * Supplies HMAC-SHA256 as the algorithm behind the shared TOTP code generation in SHATOTP.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * 
 * @description TOTP SHA256
 */
public class SHA256TOTP extends SHATOTP {

	public SHA256TOTP(byte[] secretKey) throws PKIException {
		super(secretKey);
	}

	@Override
	String getHMac() {
		return "HMACSHA256";
	}
}
