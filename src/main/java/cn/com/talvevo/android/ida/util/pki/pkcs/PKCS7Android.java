/*
 * Stream wrappers around the parent's in-memory envelope calls. Each wrapper reads the whole input
 * into a byte array, runs genP7_Env (or load followed by verifyP7Env), and writes the resulting
 * bytes in one go. Neither stream is closed here; the output is flushed. Read and write failures
 * both become a PKIException with the same code.
 */
package cn.com.talvevo.android.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7recCertKey;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS7;

import org.bouncycastle.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android 端的 PKCS#7 数字信封：在 {@link PKCS7} 之外提供从输入流读原文/信封、
 * 向输出流写信封/原文的接口。
 */
public class PKCS7Android extends PKCS7 {

	public PKCS7Android(Session session) {
		super(session);
	}

	/**
	 * 把输入流中的原文做成数字信封写入输出流
	 * @return 写出的字节数
	 */
	public long genP7_Env_flow(P7Param param, InputStream in, OutputStream out) throws PKIException {
		return write(genP7_Env(readAll(in), param), out);
	}

	/**
	 * 解开输入流中的数字信封，把原文写入输出流
	 * @return 写出的字节数
	 */
	public long verifyP7Env_flow(p7recCertKey[] recs, Object iv, InputStream in, OutputStream out)
			throws PKIException {
		// verifyP7Env takes no envelope bytes and works on what this object holds, so load must
		// run before it.
		load(readAll(in));
		return write(verifyP7Env(recs, iv), out);
	}

	private static byte[] readAll(InputStream in) throws PKIException {
		try {
			return Streams.readAll(in);
		} catch (IOException e) {
			throw new PKIException("8218", "Read P7 stream failed", e);
		}
	}

	private static long write(byte[] data, OutputStream out) throws PKIException {
		try {
			out.write(data);
			out.flush();
			return data.length;
		} catch (IOException e) {
			throw new PKIException("8218", "Write P7 stream failed", e);
		}
	}
}
