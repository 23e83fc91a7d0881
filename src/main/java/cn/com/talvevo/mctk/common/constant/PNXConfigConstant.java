/*
 * Holds shared string constants for paths, reply parsing, encoding, key storage modes and key
 * interfaces. CACHEDIR is the only mutable field, and KEYSTOREFILEPATH reads it on every call, so
 * it must be set before the key store path is used.
 */
package cn.com.talvevo.mctk.common.constant;

import cn.com.talvevo.mctk.common.util.CommonUtil;

public class PNXConfigConstant {

	/** 根目录 */
	public static final String ROOTDIR = "/sdcard";
	/** 缓存目录 */
	public static String CACHEDIR = null;
	/** KEYSTOREFILEPATH */
	public static String KEYSTOREFILEPATH() {
		// Builds the path from CACHEDIR with "/client.bks" at call time, so changing CACHEDIR
		// changes the returned path.
		return CommonUtil.buildString(CACHEDIR, "/client.bks");

	}

	public static final String EMPTY = "";

	public static final String IP_SEPARATOR = ".";

	/**
	 * Separators for splitting replies, first into lines on CRLF and then into fields on ':'.
	 */
	public static final String RESP_SPLIT_2 = "\r\n";// 回复\r\n
	public static final String RESP_SPLIT_3 = ":";// 回复 :

	public static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * 字符串参数
	 */
	public final static String STORE_MODE_SDKEY = "SDKEY";
	public final static String STORE_MODE_SDKEY_OLDHAIDUN = "OLDHAIDUNSDKEY";
	public final static String STORE_MODE_STORAGE = "STORAGEAREA";
	public final static String STORE_MODE_JAVA = "SDKEY_JAVA_INTERFACE";


	public final static String DEFAULT_STORETYPE="BKS";//默认使用BKS格式

	public final static String KEYINTERFACE_SKF="SKF";

	public final static String KEYINTERFACE_P11="P11";

}
