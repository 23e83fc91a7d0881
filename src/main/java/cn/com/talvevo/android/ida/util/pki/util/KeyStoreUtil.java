/*
 * Creates BKS keystores and loads or saves them through caller-supplied streams. Both methods are
 * synchronized on the class, so one load or store runs at a time. getKs returns null if the type
 * is unavailable.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

public class KeyStoreUtil {

	private static String sType = "BKS";

	public static KeyStore getKs() {
		try{
			KeyStore ks = KeyStore.getInstance(sType);
			MLog.i("jitdev", "getKs keystore=>"+ks);
			return ks;
		}catch(KeyStoreException ex){
			MLog.e("jitdev", "getKs", ex);
		}
		return null;
	}

	public static synchronized void load(KeyStore ks, InputStream stream, char[] pass, File file)
	throws Exception {
		try{
			MLog.i("jitdev", "load store=>"+ks);
			ks.load(stream, pass);
			MLog.i("jitdev", "-->load success.");
		}catch(Exception ex){
			MLog.e("jitdev", "load", ex);
			// EOFException means the stream ended before the keystore was complete, so the backing
			// file is deleted and the error is still rethrown.
			if(ex instanceof EOFException)
				del(file);
			throw ex;
		}finally{
			// The caller's stream is closed here on both success and failure.
			if(stream != null)
				stream.close();
		}

	}

	public static synchronized void store(KeyStore ks, OutputStream stream, char[] pass)
	throws Exception {

		try{
			MLog.e("jitdev", "store store=>"+ks);
			ks.store(stream, pass);
			MLog.e("jitdev", "store");
			// On success the stream is flushed and closed, while the catch closes it without
			// flushing and rethrows.
			stream.flush();
			stream.close();
		}catch(Exception ex){
			MLog.e("jitdev", "store", ex);
			if(stream != null)
				stream.close();
			throw ex;
		}

	}

	private static void del(File file){
		try{
			if(file != null && file.exists()){
				file.delete();
				MLog.e("jitdev", file.getAbsolutePath()+" del suceess.");				
			}
		}catch(Throwable t){
			MLog.e("jitdev", "del", t);
		}
	}
}
