/*
 * Lazily loads mctk.properties from the classpath into a static Properties and exposes typed
 * lookups with defaults: the imei flag defaults to true, the ISGX flag to false, and sslmode to 1.
 */
package cn.com.talvevo.mctk.common.util.porperties;

import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	private static final boolean GX = true;
	private static final String ISGX = "ISGX";
	private static final String SSL_MODE = "sslmode";
	private static Properties properties = null;
	private static void readProperties() {
		// A missing resource or a load error is only printed, leaving the Properties empty or
		// partly loaded; lookups then return null or their defaults, and the file is not read
		// again.
		try (InputStream in = PropertiesUtils.class.getResourceAsStream("/assets/mctk.properties")) {
			properties = new Properties();
			properties.load(in);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	public static Properties getProperties(){
		if(properties == null){
			readProperties();
		}
		return properties;
	}
	public static String getValue(String key){
		return (String) getProperties().get(key);
	}
	/**
	 * 判断是否使用IMEI
	 * @return
	 */
	public static boolean isImEI(){
		if(getProperties().get("imei")!=null){
			return Boolean.parseBoolean((String) getProperties().get("imei"));
		}
		return GX;
	}
	
	/**
	 * 是否是国密版本号
	 * @return
	 */
	public static boolean isGx() {
		if(getProperties().get(ISGX)!=null){
			return Boolean.parseBoolean((String) getProperties().get(ISGX));
		}
		return false;
	}
	
	public static final int getSSLMode() {
		int sslmode = 1;
		try {
			// A value that is not a number leaves the default of 1.
			if(getProperties().get(SSL_MODE)!=null){
				sslmode = Integer.parseInt((String) getProperties().get(SSL_MODE));
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sslmode;
	}
}
