/*
 * Reads a DER CRL from a stream one tag and length at a time, so the revoked-certificate list can
 * be read without loading the whole CRL. getRevokedCertStream has to be the first call after
 * construction, because it consumes the outer headers. The CRLInputStream it returns is handed
 * this parser and the list's Length, and works on the same underlying stream, which
 * closeInputStream closes.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流式 CRL 解析：逐个读出 DER 标签与长度，越过 TBSCertList 的头部字段，
 * 再由 {@link CRLInputStream} 分批读出吊销证书序列号，整个 CRL 不必读入内存。
 */
public class X509CRLStreamParser {

	private final InputStream ins;

	/**
	 * @param is DER 编码的 CRL 输入流
	 */
	public X509CRLStreamParser(InputStream is) {
		this.ins = is;
	}

	/**
	 * 越过 CertificateList 与 TBSCertList 的头部（版本、签名算法、颁发者、本次与下次更新时间），
	 * 返回读取吊销证书序列号的流；CRL 中没有吊销证书时该流为空。
	 *
	 * @return 吊销证书序列号流
	 * @throws PKIException CRL 结构错误
	 */
	public CRLInputStream getRevokedCertStream() throws PKIException {
		try {
			if (readTag() != 0x30) {
				throw new IOException("CertificateList is not a SEQUENCE");
			}
			// The outer length is read and dropped; only the TBSCertList length bounds the loop
			// below.
			readLength();
			if (readTag() != 0x30) {
				throw new IOException("TBSCertList is not a SEQUENCE");
			}
			int tbsLen = readLength().getValue();
			int readed = 0;
			// version (optional), signature, issuer, thisUpdate
			int tag = readTag();
			Length length = readLength();
			// The first element is skipped whatever its tag; if it was the version INTEGER (tag
			// 2), the signature AlgorithmIdentifier follows and is skipped too, so signature is
			// passed either way.
			readed += skipElement(length);
			if (tag == 2) {
				readTag();
				readed += skipElement(readLength());
			}
			readTag();
			readed += skipElement(readLength());
			readTag();
			readed += skipElement(readLength());
			// readed counts tag, length bytes and body of each element; e.g. a 13-byte UTCTime
			// adds 1+1+13=15. The loop skips an optional nextUpdate (0x17 UTCTime or 0x18
			// GeneralizedTime) and stops at the first SEQUENCE, the revoked list.
			while (readed < tbsLen) {
				tag = readTag();
				length = readLength();
				if (tag == 0x30) {
					return new CRLInputStream(this, length);
				}
				// Any other tag, such as extensions [0] 0xA0, means there is no revoked list; its
				// tag and length are already consumed.
				if (tag != 0x17 && tag != 0x18) {
					break;
				}
				readed += skipElement(length);
			}
			// Value 0 with one length byte stands for an empty revoked list.
			return new CRLInputStream(this, new Length(0, 1, new byte[] {0}));
		} catch (IOException e) {
			throw new PKIException("8167",
					"Initialization of CRL failed when parsing CRL", e);
		}
	}

	private int skipElement(Length length) throws IOException {
		if (length.getValue() < 0) {
			throw new IOException("indefinite length is not DER");
		}
		readFully(new byte[length.getValue()]);
		// Element size is one tag byte plus the length bytes plus the body, which assumes
		// single-byte tags.
		return 1 + length.getByteSize() + length.getValue();
	}

	/**
	 * 读一个标签字节
	 */
	public int readTag() throws IOException {
		int tag = ins.read();
		if (tag == -1) {
			throw new EOFException();
		}
		return tag;
	}

	/**
	 * 读一个 DER 长度；不定长返回值 -1
	 */
	public Length readLength() throws IOException {
		int first = ins.read();
		if (first < 0) {
			throw new IOException("EOF found when length expected");
		}
		// 0x80 is the indefinite form, reported as -1; skipElement rejects it.
		if (first == 0x80) {
			return new Length(-1, 1, new byte[] {(byte) first});
		}
		if (first < 0x80) {
			return new Length(first, 1, new byte[] {(byte) first});
		}
		int size = first & 0x7f;
		// At most four length bytes so the value fits an int; e.g. 0x82 0x01 0x00 gives 256 with
		// byteSize 3.
		if (size > 4) {
			throw new IOException("DER length more than 4 bytes: " + size);
		}
		byte[] lenData = new byte[size];
		readFully(lenData);
		int value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) + (lenData[i] & 0xff);
		}
		// Four length bytes starting at 0x80 or above overflow the int into a negative value.
		if (value < 0) {
			throw new IOException("negative length found");
		}
		return new Length(value, size + 1, lenData);
	}

	/**
	 * 读满整个数组
	 */
	public void readFully(byte[] bytes) throws IOException {
		int off = 0;
		while (off < bytes.length) {
			// InputStream.read may return fewer bytes than asked, so it loops until the array is
			// full.
			int l = ins.read(bytes, off, bytes.length - off);
			if (l < 0) {
				throw new EOFException("unexpected end of stream");
			}
			off += l;
		}
	}

	/**
	 * 关闭输入流
	 */
	public void closeInputStream() throws IOException {
		ins.close();
	}

	/**
	 * DER 长度：长度值、长度部分所占字节数与长度字节（长格式时不含首字节）。
	 */
	public static class Length {
		private final int value;
		private final int byteSize;
		private final byte[] lenData;

		Length(int value, int byteSize, byte[] lenData) {
			this.value = value;
			this.byteSize = byteSize;
			this.lenData = lenData;
		}

		public int getValue() {
			return value;
		}

		public int getByteSize() {
			return byteSize;
		}

		public byte[] getLenData() {
			return lenData;
		}
	}
}
