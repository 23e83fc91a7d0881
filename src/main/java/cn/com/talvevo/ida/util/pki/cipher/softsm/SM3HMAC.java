/*
 * Wraps BouncyCastle's HMac over SM3: init keys it, update feeds whole arrays, and doFinal writes
 * getMacSize() bytes, 32 for SM3.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC (RFC 2104) over SM3.
 */
public class SM3HMAC {

	private final HMac hmac = new HMac(new org.bouncycastle.crypto.digests.SM3Digest());

	public void init(byte[] key) {
		hmac.init(new KeyParameter(key));
	}

	public void update(byte[] in) {
		hmac.update(in, 0, in.length);
	}

	public int getMacSize() {
		return hmac.getMacSize();
	}

	/**
	 * HMac.doFinal also resets to the keyed state, so the same key serves the next message.
	 */
	public void doFinal(byte[] out, int outOff) {
		hmac.doFinal(out, outOff);
	}
}
