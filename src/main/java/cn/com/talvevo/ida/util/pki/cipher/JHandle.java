package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;

/**
 * The state of one multi-part operation (Init/Update/Final) of a session: the key and mechanism,
 * the running digest, signature or cipher, and for SM4 the bytes not yet processed.
 */
public class JHandle {

	private JKey key;

	private Mechanism mech;

	private Signature signature;

	private MessageDigest dig;

	private SM3Digest sm3;

	private SM4 sm4;

	private Sm4_Context ctx;

	private final Buffer buffer = new Buffer();

	private long hardLibHandle;

	private javax.crypto.Cipher softLibHandle;

	public JHandle() {
	}

	/**
	 * @param hardLibHandle the handle of a device operation
	 * @param softLibHandle the JCE cipher of a soft operation
	 */
	public JHandle(long hardLibHandle, javax.crypto.Cipher softLibHandle) {
		this.hardLibHandle = hardLibHandle;
		this.softLibHandle = softLibHandle;
	}

	public JKey getKey() {
		return key;
	}

	public void setKey(JKey key) {
		this.key = key;
	}

	public Mechanism getMech() {
		return mech;
	}

	public void setMech(Mechanism mech) {
		this.mech = mech;
	}

	public Signature getSignature() {
		return signature;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	public MessageDigest getDig() {
		return dig;
	}

	public void setDig(MessageDigest dig) {
		this.dig = dig;
	}

	public SM3Digest getSm3() {
		return sm3;
	}

	public void setSm3(SM3Digest sm3) {
		this.sm3 = sm3;
	}

	public SM4 getSm4() {
		return sm4;
	}

	public void setSm4(SM4 sm4) {
		this.sm4 = sm4;
	}

	public Sm4_Context getCtx() {
		return ctx;
	}

	public void setCtx(Sm4_Context ctx) {
		this.ctx = ctx;
	}

	public Buffer getBuffer() {
		return buffer;
	}

	public long getHardLibHandle() {
		return hardLibHandle;
	}

	public javax.crypto.Cipher getSoftLibHandle() {
		return softLibHandle;
	}

	/**
	 * Bytes of a block cipher waiting for whole 16-byte blocks. getBlock always keeps at least
	 * one byte back, so the final call has the last block to pad or unpad.
	 */
	public static class Buffer {

		private static final int BLOCK = 16;

		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public void put(byte[] in) {
			if (in != null) {
				data.write(in, 0, in.length);
			}
		}

		/** The whole blocks that may be processed now, or null if there are none. */
		public byte[] getBlock() {
			byte[] all = data.toByteArray();
			int n = (all.length - 1) / BLOCK * BLOCK;
			if (n <= 0) {
				return null;
			}
			byte[] block = new byte[n];
			System.arraycopy(all, 0, block, 0, n);
			data.reset();
			data.write(all, n, all.length - n);
			return block;
		}

		/** Everything that is left; the buffer is empty afterwards. */
		public byte[] getAll() {
			byte[] all = data.toByteArray();
			data.reset();
			return all;
		}
	}
}
