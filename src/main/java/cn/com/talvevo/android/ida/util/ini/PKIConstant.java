/*
 * Holds process-wide PKI settings as mutable static fields, each with a plain static getter and
 * setter. The settings cover user info, the certificate server's IP and port, the Android Context,
 * the hardware container's type, password and interface standard, and the symmetric algorithm id.
 * They also cover the model paths, the Bluetooth device name, the admin password, the target SDK
 * version and the default app path. Setters store values as given, with no checks or
 * synchronization. Readers see the initial defaults until the matching setter has run.
 */
package cn.com.talvevo.android.ida.util.ini;

import android.content.Context;

/**
 * 加解密时的常量
 *
 */
public class PKIConstant {
	
	//用户信息
	private static  String JUserInfo="";
	//应用请求证书服务器时,所需要的IP
	private static  String JServerIp="";
	//应用请求证书服务器时,所需要的端口
	private static  String JServerPort="";
	
	//Android Context
	private static Context Jcontext = null;
	//硬件容器的类型
	private static  String JHardType="";
	//硬件容器的密码
	private static  String JHardPassword="";
	//硬件容器的调用标准
	private static  String JKeyInterface="SKF";
	//业务密钥的id（对称算法的id）
	private static  String JSymmetricalgId="";
	/**
	 * Both model path settings start empty and change only through their setters.
	 */
	private static  String JitModelPath="";
	private static  String JitModelAppPath="";
	//设置要搜索的蓝牙设备名称
	private static  String JBLUETOOTHDEVNAME="";
	//硬件管理员密码
	private static  String JAdminPassword;
	
	/**
	 * Stays 0 until setTargetSDKVersion is called.
	 */
	private static int targetSDKVersion = 0;
	
	private static String  defaultAppPath = "";


	public static String getJUserInfo() {
		return JUserInfo;
	}
	/**
	 * Any value, including null, is stored as is and replaces the previous one for the whole
	 * process.
	 */
	public static void setJUserInfo(String jUserInfo) {
		JUserInfo = jUserInfo;
	}
	public static String getJServerIp() {
		return JServerIp;
	}
	public static void setJServerIp(String jServerIp) {
		JServerIp = jServerIp;
	}
	public static String getJServerPort() {
		return JServerPort;
	}
	public static void setJServerPort(String jServerPort) {
		JServerPort = jServerPort;
	}
	/**
	 * Returns null until setAndroidContext has been called.
	 */
	public static Context getAndroidContext() {
		return Jcontext;
	}
	public static void setAndroidContext(Context context) {
		Jcontext = context;
	}
	public static String getJHardType() {
		return JHardType;
	}
	public static void setJHardType(String jHardType) {
		JHardType = jHardType;
	}
	public static String getJHardPassword() {
		return JHardPassword;
	}
	public static void setJHardPassword(String jHardPassword) {
		JHardPassword = jHardPassword;
	}
	/**
	 * Returns SKF when no other interface has been set.
	 */
	public static String getJKeyInterface() {
		return JKeyInterface;
	}
	public static void setJKeyInterface(String jKeyInterface) {
		JKeyInterface = jKeyInterface;
	}
	public static String getJSymmetricalgId() {
		return JSymmetricalgId;
	}
	public static void setJSymmetricalgId(String jSymmetricalgId) {
		JSymmetricalgId = jSymmetricalgId;
	}
	public static String getJitModelPath() {
		return JitModelPath;
	}
	public static void setJitModelPath(String jitModelPath) {
		JitModelPath = jitModelPath;
	}
	public static String getJitModelAppPath() {
		return JitModelAppPath;
	}
	public static void setJitModelAppPath(String jitModelAppPath) {
		JitModelAppPath = jitModelAppPath;
	}
	public static String getJBLUETOOTHDEVNAME() {
		return JBLUETOOTHDEVNAME;
	}
	public static void setJBLUETOOTHDEVNAME(String jBLUETOOTHDEVNAME) {
		JBLUETOOTHDEVNAME = jBLUETOOTHDEVNAME;
	}
	/**
	 * Returns null until set, unlike the other string settings, which start empty or as SKF.
	 */
	public static String getJAdminPassword() {
		return JAdminPassword;
	}
	public static void setJAdminPassword(String jAdminPassword) {
		JAdminPassword = jAdminPassword;
	}
	
	public static int getTargetSDKVersion() {
		return targetSDKVersion;
	}
	public static void setTargetSDKVersion(int targetSDKVersion) {
		// The class name is needed here because the parameter shadows the static field.
		PKIConstant.targetSDKVersion = targetSDKVersion;
	}
	public static String getDefaultAppPath() {
		return defaultAppPath;
	}
	public static void setDefaultAppPath(String defaultAppPath) {
		// Qualified with the class name for the same shadowing reason as the SDK version setter.
		PKIConstant.defaultAppPath = defaultAppPath;
	}
	

}
