package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 public-key encryption of GB/T 32918.4: the point C1 = kG, the KDF keystream over
 * (x2 || y2) XORed with the data (C2), and C3 = SM3(x2 || M || y2).
 */
public class Cipher {

	private int ct;

	private ECPoint p2;

	private SM3Digest sm3keybase;

	private SM3Digest sm3c3;

	private final byte[] key = new byte[32];

	private int keyOff;

	/** Starts an encryption for userKey; returns C1. */
	public ECPoint Init_enc(SM2 sm2, ECPoint userKey) {
		BigInteger n = sm2.ecc_bc_spec.getN();
		BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), new SecureRandom());
		ECPoint c1 = sm2.ecc_point_g.multiply(k).normalize();
		p2 = userKey.multiply(k).normalize();
		reset();
		return c1;
	}

	/** Encrypts data in place. */
	public void Encrypt(byte[] data) {
		sm3c3.BlockUpdate(data, 0, data.length);
		xor(data);
	}

	/** Starts a decryption of the message whose C1 is c1 with the private key userD. */
	public void Init_dec(BigInteger userD, ECPoint c1) {
		p2 = c1.multiply(userD).normalize();
		reset();
	}

	/** Decrypts data in place. */
	public void Decrypt(byte[] data) {
		xor(data);
		sm3c3.BlockUpdate(data, 0, data.length);
	}

	/** Writes C3 (32 bytes) and makes the object ready for the same point again. */
	public void Dofinal(byte[] c3) {
		byte[] y = p2.getAffineYCoord().getEncoded();
		sm3c3.BlockUpdate(y, 0, y.length);
		sm3c3.doFinal(c3, 0);
		reset();
	}

	private void xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (keyOff == key.length) {
				nextKey();
			}
			data[i] ^= key[keyOff++];
		}
	}

	private void reset() {
		byte[] x = p2.getAffineXCoord().getEncoded();
		byte[] y = p2.getAffineYCoord().getEncoded();
		sm3keybase = new SM3Digest();
		sm3keybase.BlockUpdate(x, 0, x.length);
		sm3keybase.BlockUpdate(y, 0, y.length);
		sm3c3 = new SM3Digest();
		sm3c3.BlockUpdate(x, 0, x.length);
		ct = 1;
		nextKey();
	}

	/** The next 32 bytes of KDF(x2 || y2): SM3(x2 || y2 || ct). */
	private void nextKey() {
		SM3Digest cur = new SM3Digest(sm3keybase);
		cur.update((byte) (ct >> 24 & 0xFF));
		cur.update((byte) (ct >> 16 & 0xFF));
		cur.update((byte) (ct >> 8 & 0xFF));
		cur.update((byte) (ct & 0xFF));
		cur.doFinal(key, 0);
		keyOff = 0;
		ct++;
	}
}
