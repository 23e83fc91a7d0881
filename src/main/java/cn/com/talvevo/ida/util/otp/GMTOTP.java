/*
 * Builds a numeric one-time password from a secret key and an input block, with the keyed function
 * supplied by subclasses through process. generateGMTOTP lays out the block, passes it with the
 * key and session to process, folds the 16- or 32-byte result into a 32-bit number and formats it
 * as digits. When no session is given, a JSOFT_LIB session is opened at construction.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.util.Date;

/**
 * 
 * @description GM TOTP base class
 */
public abstract class GMTOTP {

	/**
	 * Length of one time step in milliseconds; the default groups time into one-minute windows.
	 */
	private long step = 60000;

	private int digits = 8;

	private byte[] secretKey;

	private Session session;

	protected GMTOTP(byte[] secretKey, Session session) throws PKIException {
		if (secretKey.length < 16) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0200);
		}
		this.secretKey = secretKey;
		if (session == null) {
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			this.session = JCrypto.getInstance().openSession("JSOFT_LIB");
		} else {
			this.session = session;
		}
	}

	protected String generateGMTOTP(Date time, int counter, byte[] challenge, int offset) throws PKIException {
		if (challenge != null && challenge.length < 4) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0204);
		}
		if (counter < 0) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0205);
		}
		// The block is an 8-byte time step, then a 4-byte counter, then the challenge, each only
		// if given, zero-filled to at least 16 bytes; time alone gives 8 bytes plus 8 zeros.
		int idLen = 0;
		int offSet = 0;
		if (time != null) {
			idLen += 8;
		}
		if (counter > 0) {
			idLen += 4;
		}
		if (challenge != null) {
			idLen += challenge.length;
		}
		if (idLen < 16) {
			idLen = 16;
		}
		byte[] id = new byte[idLen];
		if (time != null) {
			long t0 = time.getTime();
			// With a 60000 ms step, 125000 ms gives step 2; offset moves it by whole steps to
			// neighbouring windows.
			long t = (t0 / this.step) + offset;
			System.arraycopy(convertT(t), 0, id, offSet, 8);
			offSet += 8;
		}
		if (counter > 0) {
			System.arraycopy(convertC(counter), 0, id, offSet, 4);
			offSet += 4;
		}
		if (challenge != null) {
			System.arraycopy(challenge, 0, id, offSet, challenge.length);
		}
		byte[] value = process(this.secretKey, id, this.session);
		String l = String.valueOf(truncate(value));
		// Left-pads, then keeps the last digits characters, so 12345 becomes 00012345 and
		// 4294967295 becomes 94967295 with 8 digits.
		while (l.length() < this.digits) {
			l = "0" + l;
		}
		return l.substring(l.length() - this.digits);
	}

	private byte[] convertT(long t) {
		byte[] res = new byte[8];
		for (int i = 0; i < 8; i++) {
			res[7 - i] = (byte) (t >> i * 8 & 0xFF);
		}
		return res;
	}

	private byte[] convertC(int t) {
		byte[] res = new byte[4];
		for (int i = 0; i < 4; i++) {
			res[3 - i] = (byte) (t >> i * 8 & 0xFF);
		}
		return res;
	}

	protected abstract byte[] process(byte[] key, byte[] id, Session session) throws PKIException;

	private long truncate(byte[] value) throws PKIException {
		if (value == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0201);
		}
		if (value.length != 16 && value.length != 32) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0202);
		}
		long res = 0;
		// Adds up the value's big-endian 4-byte words and keeps the low 32 bits of the sum.
		for (int i = 0; i < value.length / 4; i++) {
			res += (long) (value[i * 4] & 0xFF) << 24;
			res += (long) (value[i * 4 + 1] & 0xFF) << 16;
			res += (long) (value[i * 4 + 2] & 0xFF) << 8;
			res += (long) (value[i * 4 + 3] & 0xFF);
		}
		return 0xFFFFFFFFL & res;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}
}
