package cn.com.talvevo.ida.util.io;

import java.io.ByteArrayInputStream;

/**
 * {@link CipherOutputStream} 的逆过程：用同一标签导出的 SM3(标签 || 计数器) 密钥流
 * 与数据逐字节异或，还原写入前的内容。
 */
public class CipherInputStream extends ByteArrayInputStream {

	public CipherInputStream(byte[] data, String label) {
		super(decode(data, label));
	}

	// XOR with the same keystream undoes itself, so writing the data through a
	// CipherOutputStream with the same label restores it
	private static byte[] decode(byte[] data, String label) {
		CipherOutputStream out = new CipherOutputStream(label);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}
}
