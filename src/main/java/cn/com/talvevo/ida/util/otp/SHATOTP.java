/*
 * Produces TOTP codes by taking an HMAC of the 8-byte big-endian time step, using the algorithm
 * named by the subclass. Dynamic truncation then reduces the MAC to a 31-bit number, shown as a
 * fixed number of digits.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * @description basic implement for SHA TOTP
 */
public abstract class SHATOTP {
	private long step = 60000;

	private int digits = 8;

	private byte[] secretKey;

	public SHATOTP(byte[] secretKey) throws PKIException {
		this.secretKey = secretKey;
	}

	private byte[] process(byte[] key, byte[] time) {
		try {
			// Checked security exceptions are rethrown unchecked, so an unknown algorithm name
			// surfaces as UndeclaredThrowableException.
			Mac hmac = Mac.getInstance(getHMac());
			SecretKeySpec macKey = new SecretKeySpec(key, "RAW");
			hmac.init(macKey);
			return hmac.doFinal(time);
		} catch (GeneralSecurityException gse) {
			throw new UndeclaredThrowableException(gse);
		}
	}

	private long truncate(byte[] value) throws PKIException {
		if (value == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0201);
		}
		// The low 4 bits of the last byte pick a start from 0 to 15; clearing the top bit of the
		// first picked byte keeps the result below 2^31.
		int offset = value[value.length - 1] & 0xf;
		long res = 0;
		res |= (long) (value[offset] & 0x7f) << 24;
		res |= (long) (value[offset + 1] & 0xff) << 16;
		res |= (long) (value[offset + 2] & 0xff) << 8;
		res |= (long) (value[offset + 3] & 0xff);
		return 0xFFFFFFFFL & res;
	}

	private byte[] convertT(long t) {
		byte[] res = new byte[8];
		for (int i = 0; i < 8; i++) {
			res[7 - i] = (byte) (t >> i * 8 & 0xFF);
		}
		return res;
	}

	public String generateTOTP(Date time, int offset) throws PKIException {
		// A null time means the current clock time.
		long t0 = (time == null ? new Date() : time).getTime();
		long t = (t0 / this.step) + offset;
		byte[] value = process(this.secretKey, convertT(t));
		String l = String.valueOf(truncate(value));
		while (l.length() < this.digits) {
			l = "0" + l;
		}
		return l.substring(l.length() - this.digits);
	}

	public void setStep(long step) {
		this.step = step;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}

	abstract String getHMac();
}
