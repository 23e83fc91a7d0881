/*
 * Opens a named asset file as a stream, either handing it back raw or first decrypting its full
 * content, with the choice made by the compile-time flag IS_ENC_CONFIG_FILE. getPkiToolIni picks
 * one of two IContent strategies and delegates to it. Content returns the open asset stream
 * directly. DecContent reads the whole asset into memory, decrypts it with SYS_KEY through a
 * session from openSession, and wraps the result in a byte stream. With the flag false, the plain
 * Content path is the one taken.
 */
package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IniReaderUtil {
	/**
	 * 控制配置文件是否加密
	 */
	public static final boolean IS_ENC_CONFIG_FILE = false;
	private static final String TAG="iniRead";
	private static final JKey SYS_KEY = new JKey("DESede", "CONFIG_KEY_PLACEHOLDER".getBytes());
	/**
	 * The caller owns the returned stream and must close it, because on the plain path it is the
	 * open asset stream itself.
	 */
	public static InputStream getPkiToolIni(Resources rs,String configFile) throws PKIException,IOException {
		IContent content = null;
		if(IS_ENC_CONFIG_FILE){
			content = new DecContent();
		}else{
			content = new Content();
		}
		return content.getPkitoolIni(rs, configFile);
	}

	static interface IContent{
		InputStream getPkitoolIni(Resources rs,String configFile) throws IOException,PKIException;
	}
	
	static class Content implements IContent{
		@Override
		public InputStream getPkitoolIni(Resources rs,String configFile) throws IOException,PKIException{
			InputStream is = rs.getAssets().open(configFile);
			return is;
		}

	}
	
	/**
	 * The asset stream is closed in finally only after its bytes are copied and decrypted, so the
	 * returned stream holds no file handle.
	 */
	static class DecContent implements IContent{
		@Override
		public InputStream getPkitoolIni(Resources rs,String configFile) throws IOException,PKIException{
			InputStream is  = null;
			try{
			is = rs.getAssets().open(configFile);
			return byte2Input(decrypt(toByteArray(is)));
			}finally{
				if(is!=null)is.close();
			}
		}
		/**
		 * An encoding failure while logging is only printed, and the stream over the same bytes is
		 * still returned.
		 */
		private InputStream byte2Input(byte[] buf) {
			try {
				MLog.i(TAG, "byte2Input:\n"+new String(buf,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return new ByteArrayInputStream(buf);
		}
		/**
		 * 读出字节
		 * @param input
		 * @return 字节数组
		 * @throws IOException
		 */
		private byte[] toByteArray(InputStream input) throws IOException {
			 ByteArrayOutputStream output = null;
			 try{
			 output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			// Reads up to 1024 bytes per call until read returns -1; a 2500-byte asset can arrive
			// as 1024, 1024 and 452 bytes.
			while (-1 != (n = input.read(buffer))) {
				output.write(buffer, 0, n);
			}
			return output.toByteArray();
			}finally{
			    output.close ();
			}
		}
		/**
		 * Each call opens a fresh session, and failures from the session surface as PKIException
		 * to the caller.
		 */
		public byte[] decrypt(byte[] src) throws PKIException{
			Session session = openSession();
			 return session.decrypt(
					new Mechanism("DES/ECB/PKCS7Padding"),SYS_KEY, src);
		}
	}
	/**
	 * The library is initialized before the session is opened, and any Throwable is rethrown as
	 * PKIException with the original cause kept.
	 */
	private static Session openSession() throws PKIException {
		Session session = null;
		try {
			JCrypto jc = JCrypto.getInstance();
			jc.initialize("JSOFT_LIB", null);
			session = jc.openSession("JSOFT_LIB");
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new PKIException(ex.getMessage(), ex);
		}
		return session;
	}
}
