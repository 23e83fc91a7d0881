package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) in ECB and CBC mode with optional PKCS#7 padding, on BouncyCastle's engine.
 * A context is keyed for one direction; in CBC mode the IV is taken on the context's first call
 * and the chain goes on across later calls with the same context.
 */
public class SM4 {

	private static final int BLOCK = 16;

	public void sm4_setkey_enc(Sm4_Context ctx, byte[] key) {
		setKey(ctx, key, true);
	}

	public void sm4_setkey_dec(Sm4_Context ctx, byte[] key) {
		setKey(ctx, key, false);
	}

	private void setKey(Sm4_Context ctx, byte[] key, boolean encrypt) {
		if (key == null || key.length != BLOCK) {
			throw new IllegalArgumentException("SM4 key must be 16 bytes");
		}
		ctx.engine = new SM4Engine();
		ctx.engine.init(encrypt, new KeyParameter(key));
		ctx.encrypt = encrypt;
		ctx.chain = null;
	}

	public byte[] sm4_crypt_ecb(Sm4_Context ctx, byte[] input) {
		byte[] data = prepare(ctx, input);
		byte[] out = new byte[data.length];
		for (int off = 0; off < data.length; off += BLOCK) {
			ctx.engine.processBlock(data, off, out, off);
		}
		return finish(ctx, out);
	}

	public byte[] sm4_crypt_cbc(Sm4_Context ctx, byte[] iv, byte[] input) {
		if (ctx.chain == null) {
			if (iv == null || iv.length != BLOCK) {
				throw new IllegalArgumentException("SM4 CBC needs a 16-byte IV");
			}
			ctx.chain = iv.clone();
		}
		byte[] data = prepare(ctx, input);
		byte[] out = new byte[data.length];
		byte[] block = new byte[BLOCK];
		for (int off = 0; off < data.length; off += BLOCK) {
			if (ctx.encrypt) {
				for (int i = 0; i < BLOCK; i++) {
					block[i] = (byte) (data[off + i] ^ ctx.chain[i]);
				}
				ctx.engine.processBlock(block, 0, out, off);
				System.arraycopy(out, off, ctx.chain, 0, BLOCK);
			} else {
				ctx.engine.processBlock(data, off, block, 0);
				for (int i = 0; i < BLOCK; i++) {
					out[off + i] = (byte) (block[i] ^ ctx.chain[i]);
				}
				System.arraycopy(data, off, ctx.chain, 0, BLOCK);
			}
		}
		return finish(ctx, out);
	}

	/** Pads the input of an encryption; checks that the input is whole blocks. */
	private byte[] prepare(Sm4_Context ctx, byte[] input) {
		if (ctx.engine == null) {
			throw new IllegalStateException("SM4 key is not set");
		}
		if (input == null) {
			throw new IllegalArgumentException("SM4 input is null");
		}
		if (ctx.encrypt && ctx.isPadding) {
			int pad = BLOCK - input.length % BLOCK;
			byte[] data = new byte[input.length + pad];
			System.arraycopy(input, 0, data, 0, input.length);
			for (int i = input.length; i < data.length; i++) {
				data[i] = (byte) pad;
			}
			return data;
		}
		if (input.length % BLOCK != 0) {
			throw new IllegalArgumentException("SM4 input must be a multiple of 16 bytes");
		}
		return input;
	}

	/** Removes and checks the padding of a decryption. */
	private byte[] finish(Sm4_Context ctx, byte[] out) {
		if (ctx.encrypt || !ctx.isPadding) {
			return out;
		}
		int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
		if (pad < 1 || pad > BLOCK) {
			throw new IllegalArgumentException("SM4 padding is corrupted");
		}
		for (int i = out.length - pad; i < out.length; i++) {
			if ((out[i] & 0xFF) != pad) {
				throw new IllegalArgumentException("SM4 padding is corrupted");
			}
		}
		byte[] res = new byte[out.length - pad];
		System.arraycopy(out, 0, res, 0, res.length);
		return res;
	}
}
