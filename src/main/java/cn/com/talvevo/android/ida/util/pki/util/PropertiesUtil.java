/*
 * Keeps name=value settings, chiefly the device ID under key dev, in a properties file. Every
 * instance loads its file into one static Properties, so values loaded by any instance are visible
 * through all of them. setProperty then rewrites this instance's own file with the whole shared
 * set.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {

	private static String TAG = PropertiesUtil.class.getSimpleName();

	// name=value
	private static Properties env = new Properties();

	private File file = null;

	/**
	 * 文档实例化.
	 */
	public PropertiesUtil(){
		// The app path from PKIConstant is used when non-empty, otherwise the jit folder on
		// external storage. Any error is logged, and the instance keeps whatever was loaded before
		// it.
		try{
			String filepath = null;
			if(!TextUtils.isEmpty(PKIConstant.getJitModelAppPath()))
				filepath = PKIConstant.getJitModelAppPath()+File.separator+"dev.properties";
			else
				filepath = getFilePath()+File.separator+"dev.properties";
				
			file = new File(filepath);
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			InputStream s = new BufferedInputStream(new FileInputStream(filepath));
			try {
				env.load(s);
			} finally {
				s.close();
			}
		}catch(Throwable t){
			Log.e(TAG, "PropertiesUtil", t);
		}
	}

	public PropertiesUtil(String filepath){
		try{
			file = new File(filepath);
			if(!file.exists()){
				try{
					file.createNewFile();
				}catch(Throwable t){
					Log.e(TAG, "createNewFile", t);
				}
			}
			InputStream s = new BufferedInputStream(new FileInputStream(filepath));
			try {
				env.load(s);
			} finally {
				s.close();
			}
		}catch(Throwable t){
			Log.e(TAG, "PropertiesUtil", t);
		}
	}

	public void setProperty(String name, String value) {
		try {
			// Opening the stream truncates the file before the full set is stored, and any failure
			// is rethrown as a RuntimeException.
			FileOutputStream out = new FileOutputStream(file);
			try {
				env.setProperty(name, value);
				env.store(out, null);
			} finally {
				out.close();
			}
		} catch (Throwable ex) {
			Log.e(TAG, "setProperty", ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public static String getProperty(final String name) {
		return env.getProperty(name);
	}

	public final String getDevID(){
		// Reads the shared map, so it may return an ID loaded by another instance.
		return getProperty(KEY);
	}

	public final void setDevID(String devID){
		MLog.e("NEW-DEV", "deviceID=>"+devID+",import success.");
		setProperty(KEY, devID);
	}
	/**
	 * 工作路径.
	 */
	private static String baseDir = "jit";
	/**
	 * key
	 */
	public static String KEY = "dev"; 

	private final String getFilePath(){

		// getSDCardPath ends with a separator, so for example /sdcard/ plus jit gives /sdcard/jit,
		// and mkdir creates only this last level.
		File file = new File(getSDCardPath() + baseDir);
		if(!file.exists())
			file.mkdir();

		return file.getAbsolutePath();

	}

	/**
	 * 获取SD目录.
	 */
	public String getSDCardPath(){ 
		StringBuilder usb = new StringBuilder(
				Environment.getExternalStorageDirectory().toString())
		.append(File.separator);
		return usb.toString();
	}
}
