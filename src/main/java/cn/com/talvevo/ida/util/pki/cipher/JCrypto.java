/*
 * Keeps one process-wide registry of cryptographic sessions, keyed by device library type plus
 * configuration name. initialize builds the Session implementation that matches a library type and
 * option (a configuration name, a HardSessionCfg or a CloudSessionCfg), registers the Bouncy
 * Castle provider where a branch needs it, and stores the session once. openSession only looks the
 * session up and fails if none was stored, so initialize must run first with the same type and
 * name. finalize removes the entry and, for hardware, SDF and Android types, releases the device.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.cipher.lib.JCaviumLib;
import cn.com.talvevo.ida.util.pki.cipher.lib.JHARDLib;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSDFLib;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftJNILib;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.config.CloudSessionCfg;
import cn.com.talvevo.ida.util.pki.config.HardSessionCfg;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.concurrent.ConcurrentHashMap;

public class JCrypto {
    /**
     * Created lazily by getInstance under the class lock, so every caller shares one map of
     * sessions.
     */
    private static JCrypto jCrypto = null;
    // 设备库类型
	public static final String JSOFT_LIB = "JSOFT_LIB";// 软件密码设备
	public static final String JSJY05B_LIB = "JSJY05B_LIB";// 证卡密码设备
	public static final String JHARD_ANDROID = "JHARD_ANDROID";// Android密码设备
	public static final String JCLOUD_LIB = "JCLOUD_LIB";// 云密码设备
	public static final String JSDF_LIB = "JSDF_LIB";// SDF密码设备
    /**
     * Maps a handle, built as LibType plus configuration name, to its session; for example
     * "JSOFT_LIB" plus "PKITOOL" gives "JSOFT_LIBPKITOOL". initialize and initializeSDFLib write
     * under the instance lock, while openSession and finalize read and remove without it and rely
     * on the concurrent map.
     */
    private ConcurrentHashMap<String, Session> htable;
    
    /**
	 * 软加密卡
	 */
	public static final int CKC_ID_SOFTCRY = 1;

	public static final int CKC_ID_SJY05PC = 2;

	public static final int CKC_ID_SJY03Card = 3;

	public static final int CKC_ID_TIMECOS = 4;

	public static final int CKC_ID_30 = 5;

	public static final int CKC_ID_56 = 6;

	public static final int CKC_ID_MIKEY = 7;
	
	public static final int CKC_ID_EKEY = 8;

    private JCrypto(){
    	htable = new ConcurrentHashMap<String, Session>();
    }

    // 获取实例
    public synchronized static JCrypto getInstance(){
        // The method is synchronized, so two first callers cannot each create an instance with its
        // own empty map.
        if(jCrypto == null){
        	jCrypto = new JCrypto();
            return jCrypto;
        }else{
            return jCrypto;
        }
    }

    /**
	 * 快速获取软件密码模块对象
	 *
	 * @return 软件密码模块实现的对象
	 * @throws PKIException
	 */
	public static Session getSoftSession() throws PKIException {
		// initialize returns early once the handle is stored, so repeated calls reuse the same
		// soft session.
		JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		return JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
	}
    
    
	/**
     * 设备初始化
     * @param LibType java.String设备库 String格式动态库名
     * @param Option java.Object选项 String配置名、HardSessionCfg或CloudSessionCfg
     * @return boolean True初始化成功
     * @throws PKIException
     */
	public synchronized boolean initialize(String LibType, Object Option)
			throws PKIException {

		try {
			// 以字符串配置名初始化
			// 已经初始化则跳过
			if (Option == null || Option instanceof String) {
				String sessionName;
				if (Option == null) {
					sessionName = "PKITOOL";
				} else {
					sessionName = (String) Option;
				}
				String handle = LibType + sessionName;
				// The first initialization wins: a later call with the same type and name neither
				// rebuilds the session nor reloads its configuration.
				if (htable.containsKey(handle)) {
					return true;
				}

				Session swid = null;
				if (LibType.equals(JCrypto.JSOFT_LIB)) {

					// /////////////////////////////////////////////////
					// 创建配置对象，初始化软密码
					// /////////////////////////////////////////////////
					String vmVender = System.getProperty("java.vm.vendor");
					String jdkVer = System.getProperty("java.vm.version");
					// On a non-IBM VM whose version string contains "1.4", Bouncy Castle is
					// inserted at position 2; otherwise it is appended. Either way it is added
					// only when no "BC" provider is installed yet.
					if (-1 == vmVender.toUpperCase().indexOf("IBM")
							&& -1 != jdkVer.indexOf("1.4")) {
						// 非IBM的1.4版JavaVM则把BC的优先级提高
						if (null == Security.getProvider("BC"))
							Security.insertProviderAt(
									new org.bouncycastle.jce.provider.BouncyCastleProvider(),
									2);
					} else {
						if (null == Security.getProvider("BC"))
							Security
									.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
					}
					// This runs on every soft initialization and edits whichever "BC" provider is
					// installed, whichever branch registered it.
					Security.getProvider("BC").remove(
							"Alg.Alias.KeyFactory.1.2.840.10045.2.1");

					
					// The configuration is always loaded under "PKITOOL", whatever sessionName is,
					// while the handle still uses sessionName.
					PKIToolConfig CfgTag = new PKIToolConfig();
					// 加载配置文件
					CfgTag.LoadOpt("PKITOOL");
					if (CfgTag.getIsSoftUseJni())
					{
						JSoftJNILib softjni=new JSoftJNILib();
						softjni.setCfgTag(CfgTag);
						swid=softjni;
					}
					else
					{
						JSoftLib soft=new JSoftLib();
						soft.setCfgTag(CfgTag);
						swid=soft;
					}
				} else if (LibType.equals(JCrypto.JSJY05B_LIB)) {
					PKIToolConfig cfgTag = new PKIToolConfig();
					cfgTag.LoadOpt(sessionName);
					// Order of choice: an "SDF" hard-use setting wins, then a JNI setting of
					// "JNI8", and anything else falls through to JHARDLib.
					if("SDF".equals(cfgTag.getHardUse()))
					{
						JSDFLib jsdfLib = new JSDFLib(handle, cfgTag.getSdfLibraryPath(), cfgTag.getSdfConfigFile());
						jsdfLib.setCfgTag(cfgTag);
						swid=jsdfLib;
					}else if (new String(cfgTag.getJniUse()).equals("JNI8")) {
						String vmVender = System.getProperty("java.vm.vendor");
						String jdkVer = System.getProperty("java.vm.version");
						if (-1 != vmVender.toUpperCase().indexOf("IBM")
								|| -1 != jdkVer.indexOf("1.5")) {
							Security
									.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
						} else {
							Security
									.insertProviderAt(
											new org.bouncycastle.jce.provider.BouncyCastleProvider(),
											2);
						}                        
                        // Unlike the other branches, this session is stored without a
                        // configuration object.
                        swid = new JCaviumLib();
                    } else {
                        JHARDLib hardLib = new JHARDLib();
                        hardLib.setCfgTag(cfgTag);
                        // The device is opened here, before the session is stored, so a failure
                        // leaves no entry behind.
                        hardLib.Initialize(sessionName);
						swid=hardLib;
                    }
                } else if (LibType.equals(JCrypto.JHARD_ANDROID)) {
                    // Loaded by name through reflection; a missing class ends in the outer handler
                    // as error 8100. If the instance is not a Session, nothing is stored and true
                    // is still returned, so a later openSession throws 8102.
                    Class<?> jExtCardLibClass = Class.forName("cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib");
                    Object jExtCardLibInstance = jExtCardLibClass.newInstance();
                    if(jExtCardLibInstance instanceof Session){
                    	swid = (Session) jExtCardLibInstance;
                    	Method methodInitialize = jExtCardLibClass.getMethod("Initialize", new Class<?>[]{String.class});
                    	methodInitialize.invoke(jExtCardLibInstance, new Object[]{sessionName});
                    }
                } else if (LibType.equals(JCrypto.JCLOUD_LIB)) {
                    if (null == Security.getProvider("BC"))
                        Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
                    
                    Class<?> jSoftCloudLibClass = null;
                    // Option here is null or a String. A non-empty name becomes part of the class
                    // name, so "X" loads JSoftCloudXLib, and the same name selects the
                    // configuration.
                    if (Option instanceof String&&Option != null
							&& !Option.equals("")) {
                    	jSoftCloudLibClass = Class.forName("cn.com.talvevo.ida.util.pki.cipher.lib.JSoftCloud" + Option + "Lib");
					}else{
						jSoftCloudLibClass = Class.forName("cn.com.talvevo.ida.util.pki.cipher.lib.JSoftCloudLib");
					}
                	Object jSoftCloudLibInstance = jSoftCloudLibClass.newInstance();
                	if(jSoftCloudLibInstance instanceof Session){
                    	swid = (Session) jSoftCloudLibInstance;
                    	PKIToolConfig cfgTag = new PKIToolConfig();
						cfgTag.LoadOpt(sessionName);
                		swid.setCfgTag(cfgTag);
                    }
                } else {
                    // Thrown inside the try block, so the outer handler catches it and rethrows it
                    // as 8100 with the generic failure message, keeping this exception as the
                    // cause.
                    throw new PKIException("8100", (LibType + " unsupport initialize with String!"));
                }
    			// swid is null only when a reflectively created object was not a Session.
    			if (swid != null) {
    				htable.put(handle, swid);
    			}
                return true;
            } else {

				if (Option instanceof HardSessionCfg) {
					HardSessionCfg hardSessionCfg = (HardSessionCfg) Option;
					String handle = LibType + hardSessionCfg.getCfgName();
					if (htable.containsKey(handle)) {
						return true;
					}
					PKIToolConfig cfgTag = new PKIToolConfig();
					// The configuration is loaded from the config object itself rather than looked
					// up by name.
					cfgTag.LoadOpt(hardSessionCfg);
					if (LibType.equals(JCrypto.JSJY05B_LIB)) {
						JHARDLib swid = new JHARDLib();
						swid.setCfgTag(cfgTag);
						swid.Initialize(hardSessionCfg.getCfgName());
						htable.put(handle, swid);
					} else if (LibType.equals(JCrypto.JSDF_LIB)) {
						// The handle passed to JSDFLib is the same string used as the map key.
						JSDFLib jsdfLib = new JSDFLib(handle, hardSessionCfg.getSdfLibraryPath(), hardSessionCfg.getSdfConfigFile());
						jsdfLib.setCfgTag(cfgTag);
						htable.put(handle, jsdfLib);
					}else {
						throw new PKIException("8100", (LibType + " unsupport initialize with HardSessionCfg!"));
					}
					return true;
				} else if (Option instanceof CloudSessionCfg) {
					CloudSessionCfg cloudSessionCfg = (CloudSessionCfg) Option;
					String handle = LibType + cloudSessionCfg.getCfgName();
					if (htable.containsKey(handle)) {
						return true;
					}
					if (LibType.equals(JCrypto.JCLOUD_LIB)) {
						if (null == Security.getProvider("BC"))
							Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
						// The class suffix comes from the configured type's name. The
						// configuration is loaded by name, and the pool settings from the config
						// object are then laid over it.
						Class<?> jSoftCloudLibClass = Class.forName("cn.com.talvevo.ida.util.pki.cipher.lib.JSoftCloud" + cloudSessionCfg.getType().getName() + "Lib");
	                	Object jSoftCloudLibInstance = jSoftCloudLibClass.newInstance();
	                	if(jSoftCloudLibInstance instanceof Session){
	                    	Session swid = (Session) jSoftCloudLibInstance;
	                    	PKIToolConfig cfgTag = new PKIToolConfig();
							cfgTag.LoadOpt(cloudSessionCfg.getCfgName());
							cfgTag.setPoolConfig(cloudSessionCfg.getCfg());
	                		swid.setCfgTag(cfgTag);
	                		htable.put(handle, swid);
	                    }
					} else {
						throw new PKIException("8100", (LibType + " unsupport initialize with CloudSessionCfg!"));
					}
				}else{
					// Because this throw is inside the try block, it too surfaces as the generic
					// 8100 failure.
					throw new PKIException("8100", "unsupport param type!");					
				}
			}

		} catch (Exception e) {
			// Every failure in the branches above, including the unsupported-type ones, is
			// reported under code 8100 with the cause attached.
			throw new PKIException("8100",
					("Initialized encryption device failed " + LibType), e);
		}
		// Reached when a cloud class was created but is not a Session: nothing was stored, yet
		// true is returned.
		return true;
	}

    public synchronized boolean initializeSDFLib(String libType, HardSessionCfg hardSessionCfg) throws PKIException{
    	// The handle always carries the JSDF_LIB prefix, so it shares keys with
    	// initialize(JSDF_LIB, cfg) and is found by openSession(JSDF_LIB, name).
    	String handle = JCrypto.JSDF_LIB + hardSessionCfg.getCfgName();
		if (htable.containsKey(handle)) {
			return true;
		}
		PKIToolConfig cfgTag = new PKIToolConfig();
		cfgTag.LoadOpt(hardSessionCfg);
		JSDFLib jsdfLib = new JSDFLib(handle, hardSessionCfg.getSdfLibraryPath(), hardSessionCfg.getSdfConfigFile());
		jsdfLib.setCfgTag(cfgTag);
		htable.put(handle, jsdfLib);
		return true;
    }

    /**
     * 解除初始化加密设备
     * @param LibType java.String设备库 String格式动态库名
     * @param Option java.Object选项 配置名
     * @return boolean True解除成功
     * @throws PKIException
     */
	public boolean finalize(String LibType, Object Option) throws PKIException {
		try {
			if (Option == null)
				Option = "PKITOOL";
			// For a String option the handle is the type plus that name, matching the key that
			// initialize stored.
			String handle = LibType + Option.toString();
			// The entry is removed before any release, so it is gone even if releasing throws. An
			// unknown handle yields null, and each branch then returns true.
			Session swid = htable.remove(handle);
			// Soft sessions are only dropped from the map.
			if (LibType.equals(JCrypto.JSOFT_LIB)) {
				// 软件密码模块无需释放
			} else if (LibType.equals(JCrypto.JSJY05B_LIB)) {
				// Checked first because the JSJY05B_LIB type can hold a JSDFLib when its
				// configuration selects SDF.
				if (swid instanceof JSDFLib) {
					((JSDFLib) swid).finalize();
					return true;
				}
				if (!(swid instanceof JHARDLib)) {
					return true;
				}
				JHARDLib sjy05 = (JHARDLib) swid;
				if (sjy05 == null) {
					return true;
				}
				sjy05.Finalize();
			} else if (LibType.equals(JCrypto.JHARD_ANDROID)) {
                Object jExtCardLibInstance = swid;
				if(jExtCardLibInstance == null){
					return true;
				}
                Class<?> jExtCardLibClass = Class.forName("cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib");
                Method methodFinalize = jExtCardLibClass.getMethod("Finalize");
                methodFinalize.invoke(jExtCardLibInstance);				
			} else if (LibType.equals(JCrypto.JSDF_LIB)) {
				// If the stored session is of another type, the cast throws and the error is
				// rethrown as 8101.
				JSDFLib jsdfLib = (JSDFLib)swid;
				if (jsdfLib == null) {
					return true;
				}
				jsdfLib.finalize();
			}
		} catch (Exception e) {
			throw new PKIException("8101",
					("Uninstalling encryption device failed " + LibType), e);
		}
		return true;
    }

	public Session openSession(String LibType) throws PKIException {
		// A null name selects the "PKITOOL" default.
		return openSession(LibType, null);
	}
    
    /**
     * 使用指定的配置名打开设备
     * @param LibType LibType java.String设备库 String格式 动态库名
     * @param CfgName CfgName java.String配置名
     * @return 已初始化的会话对象
     * @throws PKIException
     */
    public Session openSession(String LibType, String CfgName) throws PKIException {
        String sessionName;
        if(CfgName == null) {
            sessionName = "PKITOOL";
        } else {
            sessionName = CfgName;
        }

        String handle = LibType + sessionName;
        Session swid = htable.get(handle);
        // Sessions are never created here; initialize must already have stored one under this
        // exact type and name.
        if(swid == null) {
            throw new PKIException("8102", "Encrypted session was not initialized " + LibType);
        }

        return swid;
    }

    public static void main(String[] args) throws Exception {
		// Initializes the hardware library with the default "PKITOOL" configuration and prints the
		// message only if no exception was thrown.
		JCrypto.getInstance().initialize(JCrypto.JSJY05B_LIB, null);
		System.out.println("success...");
    }
}
