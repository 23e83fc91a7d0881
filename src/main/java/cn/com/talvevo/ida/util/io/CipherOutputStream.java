/*
 * Buffers bytes in memory, XORing each written byte with a keystream, so the buffer holds masked
 * data rather than the input. The keystream comes in 32-byte blocks, each the SM3 digest of the
 * label bytes followed by a 4-byte big-endian block counter. reset() rebuilds the label digest,
 * rewinds the counter and prepares the first block. Both write methods share keyOffset and refill
 * the block when it is used up. The buffer grows on demand and is read through toByteArray or
 * writeTo.
 */
package cn.com.talvevo.ida.util.io;

import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.IOException;
import java.io.OutputStream;

public class CipherOutputStream extends OutputStream {
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
	protected byte buf[];
	protected int count;
	/**
	 * Number of the next keystream block; reset() uses block 1 at once, so the counter is 2 when
	 * the first refill happens.
	 */
	private int counter = 1;
	private SM3Digest sm3 = null;
	private byte[] keyBlock = new byte[32];
	/**
	 * Position within keyBlock; a value of 32 means the block is spent and next() must run before
	 * the next byte.
	 */
	private byte keyOffset = 0;
	private byte[] label;

	public CipherOutputStream(int size, String label) {
		super();
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: " + size);
		}
		if (label == null) {
			throw new IllegalArgumentException("Negative initial label is null");
		}
		this.buf = new byte[size];
		this.label = label.getBytes();
		reset();
	}

	public CipherOutputStream(String label) {
		this(32 , label);
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity - buf.length > 0)
			grow(minCapacity);
	}

	private void grow(int minCapacity) {
		int oldCapacity = buf.length;
		// Doubles the capacity, e.g. 32 to 64 when 33 bytes are needed; if doubling still falls
		// short, as with 100 needed, the exact need is used.
		int newCapacity = oldCapacity << 1;
		if (newCapacity - minCapacity < 0)
			newCapacity = minCapacity;
		if (newCapacity - MAX_ARRAY_SIZE > 0)
			newCapacity = hugeCapacity(minCapacity);
		buf = ArraysUtil.copyOf(buf, newCapacity);
	}

	private static int hugeCapacity(int minCapacity) {
		if (minCapacity < 0) // overflow
			throw new OutOfMemoryError();
		return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}

	// Derives the next keystream block from the label digest and the block counter
	private void next(){
		// Builds on the label digest held in sm3, then appends the counter, so every block shares
		// the label prefix but differs by counter.
		SM3Digest digest = new SM3Digest(this.sm3);
		digest.update((byte)(counter >> 24 & 0xFF) );
		digest.update((byte)(counter >> 16 & 0xFF));
		digest.update((byte)(counter >> 8 & 0xFF));
		digest.update((byte)(counter & 0xFF));
		digest.doFinal(this.keyBlock, 0);
		this.keyOffset = 0;
		counter++;
	}
	
	@Override
	public synchronized void write(int b) {
		ensureCapacity(count + 1);
		if(this.keyOffset == this.keyBlock.length){
			next();
		}
		this.buf[count] = (byte)(this.keyBlock[this.keyOffset++] ^ b);
		count++;
	}

	@Override
	public synchronized void write(byte b[], int off, int len) {
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) - b.length > 0)) {
			throw new IndexOutOfBoundsException();
		}
		ensureCapacity(count + len);
		// Masks a copy, so the caller's array is left unchanged.
		byte[] clone = ArraysUtil.copyOfRange(b, off, off +len);
		for (int i = 0; i < clone.length; i++) {
			if(this.keyOffset == this.keyBlock.length) {
				next();
			}
			clone[i] ^= this.keyBlock[this.keyOffset++];
		}
		System.arraycopy(clone, 0, buf, count, clone.length);
		count += len;
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		out.write(buf, 0, count);
	}

	/**
	 * Sets count to 0 and restarts the keystream, so later output is masked the same way as in a
	 * new stream with the same label; old bytes stay in buf beyond count.
	 */
	public synchronized void reset() {
		this.count = 0;
		this.counter = 1;
		this.sm3 = new SM3Digest();
		this.sm3.BlockUpdate(this.label, 0, this.label.length);
		this.next();
	}

	public synchronized byte[] toByteArray() {
		return ArraysUtil.copyOf(buf, count);
	}

	public synchronized int size() {
		return count;
	}

	@Override
	public void close() throws IOException {

	}
}
