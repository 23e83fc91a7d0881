package cn.com.talvevo.ida.util.io;

import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;

import java.io.InputStream;

/**
 * {@link CipherOutputStream} 的逆过程：用同一标签导出的 SM3(标签 || 计数器) 密钥流
 * 与数据逐字节异或，还原写入前的内容。
 */
public class CipherInputStream extends InputStream {

	private final byte[] buf;
	private int pos = 0;
	private int counter = 1;
	private final SM3Digest sm3;
	private final byte[] keyBlock = new byte[32];
	private int keyOffset = 0;

	public CipherInputStream(byte[] data, String label) {
		if (label == null) {
			throw new IllegalArgumentException("Negative initial label is null");
		}
		this.buf = data;
		byte[] l = label.getBytes();
		this.sm3 = new SM3Digest();
		this.sm3.BlockUpdate(l, 0, l.length);
		next();
	}

	// Derives the next keystream block from the label digest and the block counter
	private void next() {
		SM3Digest digest = new SM3Digest(this.sm3);
		digest.update((byte) (counter >> 24 & 0xFF));
		digest.update((byte) (counter >> 16 & 0xFF));
		digest.update((byte) (counter >> 8 & 0xFF));
		digest.update((byte) (counter & 0xFF));
		digest.doFinal(this.keyBlock, 0);
		this.keyOffset = 0;
		counter++;
	}

	@Override
	public synchronized int read() {
		if (pos >= buf.length) {
			return -1;
		}
		if (keyOffset == keyBlock.length) {
			next();
		}
		return (buf[pos++] ^ keyBlock[keyOffset++]) & 0xFF;
	}

	@Override
	public synchronized int available() {
		return buf.length - pos;
	}
}
