/*
 * Offers the same BKS load and store helpers, but guards them with a private lock object instead
 * of the class monitor, so outside code synchronizing on the class cannot block them. This lock is
 * distinct from KeyStoreUtil's, so a load here can run alongside a store there.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import cn.com.talvevo.mctk.log.config.MLog;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

public class NewKeystoreUtil {

	private static String sType = "BKS";
	
	/**
	 * Shared by load and store, so at most one of them runs at a time.
	 */
	private static Object lock = new Object();

	public static KeyStore getKs() {
		try{
			KeyStore ks = KeyStore.getInstance(sType);
			MLog.i("jitdev", "NewKeystore getKs keystore=>"+ks);
			return ks;
		}catch(KeyStoreException ex){
			MLog.e("jitdev", "getKs", ex);
		}
		return null;
	}
	
	public static void load(KeyStore ks, InputStream stream, char[] pass, File file)
	throws Exception {
		synchronized (lock) {
			MLog.i("jitdev", "NewKeystore loadstore start=>"+ks);
			try{
				ks.load(stream, pass);
				MLog.i("jitdev", "-->load success.");
			}catch(Exception ex){
				MLog.e("jitdev", "load", ex);
				// An early end of stream deletes the file, and the exception is rethrown either
				// way.
				if(ex instanceof EOFException)
					del(file);
				throw ex;
			}finally{
				if(stream != null)
					stream.close();
			}
			// Reached only when load succeeds, since every failure rethrows.
			MLog.i("jitdev", "NewKeystore loadstore end=>"+ks);
		}
	}

	public static void store(KeyStore ks, OutputStream stream, char[] pass)
	throws Exception {
		synchronized (lock) {
			MLog.e("jitdev", "NewKeystore savestore start=>"+ks);
			try{
				ks.store(stream, pass);
				MLog.e("jitdev", "store success.");
				// Flush and close happen only after a successful store, while the catch closes
				// without flushing.
				stream.flush();
				stream.close();
			}catch(Exception ex){
				MLog.e("jitdev", "store", ex);
				if(stream != null)
					stream.close();
				throw ex;
			}
			MLog.e("jitdev", "NewKeystore savestore end=>"+ks);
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
