/*
 * Holds the toolkit's PKI settings, read either from an ini file through ProFile or from a
 * HardSessionCfg, and exposes them through getters. LoadOpt(String) reads general flags from one
 * section, PKITOOL unless a tag replaces it, and, when a tag is given, again from the PUBLIC
 * section. It then uses the JNIUse value as the name of a second section that holds device, master
 * key and no-export key settings, and finally loads the Java Properties file named by P11Config
 * for the PKCS#11 name, library, description and slot index. Several settings are static, so
 * loading any instance changes them for the whole process. Many getters throw PKIException 8599
 * once LoadOpt(String) has missed the ini file or the P11 config file.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.ini.ProFile;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.config.HardSessionCfg;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PKIToolConfig {
	// 配置文件的类别字段
	private String PKITOOL = "PKITOOL";
	// 配置文件的参数字段
	private final static String VERIFY_P10 = "VerifyP10Signature";
	private final static String REVERSE_DN = "ReverseDN";
	private final static String JNIUSE = "JNIUse";
	private final static String HardUse = "HardUse";
	private final static String SDFConfigFile = "SDFConfigFile";
	private final static String SDFLibraryPath = "SDFLibraryPath";
	private final static String P11_FILE = "P11File";
	private final static String P11_CONFIG = "P11Config";
	private final static String P11_PASSWORD = "P11Password";
	private final static String SUPPORT_KEY_SIZE = "SupportKeySize";
	private final static String MASTERKEY_ENC = "MasterKeyEnc";
	private final static String MASTERKEY_TYPE = "MasterKeyType";
	private final static String MASTERKEY_VALUE = "MasterKeyValue";
	private final static String SSF33_KEY = "SSF33Key";
	private final static String SSF33_KEYGEN = "SSF33KeyGenerate";
	private final static String SSF33_ECB = "SSF33ECB";
	private final static String NOEXPORT_RSA_KEYCOUNT = "NoExportRSAKeyCount";
	private final static String NOEXPORT_RSA_KEYTYPE = "NoExportRSAKeyType";
	private final static String NOEXPORT_RSA_KEYVALUE = "NoExportRSAKeyValue";
	private final static String NOEXPORT_RSA_PUBKEYVALUE = "NoExportRSAPubKeyValue";
	private final static String NOEXPORT_RSA_PRVKEYVALUE = "NoExportRSAPriKeyValue";
	private final static String NOEXPORT_ECDSA_KEYTYPE = "NoExportECDSAKeyType";
	private final static String NOEXPORT_ECDSA_PUBKEYVALUE = "NoExportECDSAPubKeyValue";
	private final static String NOEXPORT_ECDSA_PRVKEYVALUE = "NoExportECDSAPriKeyValue";
	private final static String NOEXPORT_ECDSA_ENCKEYTYPE = "NoExportECDSAEncKeyType";
	private final static String NOEXPORT_ECDSA_ENCPUBKEYVALUE = "NoExportECDSAEncPubKeyValue";
	private final static String NOEXPORT_ECDSA_ENCPRVKEYVALUE = "NoExportECDSAEncPriKeyValue";
    private final static String NOEXPORT_SM2_KEYTYPE = "NoExportSM2KeyType";
    private final static String NOEXPORT_SM2_PUBKEYVALUE = "NoExportSM2PubKeyValue";
    private final static String NOEXPORT_SM2_PRVKEYVALUE = "NoExportSM2PriKeyValue";
    private final static String NOEXPORT_SM2_ENCPUBKEYVALUE = "NoExportSM2EncPubKeyValue";
    private final static String NOEXPORT_SM2_ENCPRVKEYVALUE = "NoExportSM2EncPriKeyValue";
	private final static String NOEXPORT_DSA_KEYTYPE = "NoExportDSAKeyType";
	private final static String NOEXPORT_DSA_PUBKEYVALUE = "NoExportDSAPubKeyValue";
	private final static String NOEXPORT_DSA_PRVKEYVALUE = "NoExportDSAPriKeyValue";
	private final static String P11_CFG_LIBRARY = "library";
	private final static String P11_CFG_NAME = "name";
	private final static String P11_CFG_DESCRIPTION = "description";
	private final static String P11_CFG_SLOTLISTINDEX = "slotListIndex";
	private final static String TELETEX_STRING = "TeletexString";
	// 配置参数
	private boolean verifyP10Signature = false;
	/**
	 * This field and the other static settings (reverseDN, hardUse, dnrules, dnConvertClass,
	 * isSoftUseJni, X509NameSpecialCharacters, SortPKCS7AuthData) are shared by every instance, so
	 * a LoadOpt call on one instance changes what the static getters return everywhere.
	 */
	private static String teletexstr = "default";
	private static boolean reverseDN = true;
	private static String hardUse = "P11";
	/**
	 * Holds "JNI1" only until an ini file is loaded; after that a missing JNIUse key gives "JNI2".
	 * The value is also the ini section that LoadOpt reads the hardware settings from.
	 */
	private String jniUse = "JNI1";
	private String sdfConfigFile = null;
	private String sdfLibraryPath = null;
	private String p11File = null;
	private String p11Config = null;
	private String p11Password = null;
	private String supportKeySize = null;
	private String masterKeyEnc = null;
	private String masterKeyType = null;
	private String masterKeyValue = null;
	private String SSF33Key = null;
	private String SSF33KeyGenerate = null;
	private String SSF33ECB = null;
	private String noExportRSAKeyCount = null;
	private String noExportRSAKeyType = null;
	private String noExportRSAKeyValue = null;
	private String noExportRSAPubKeyValue = null;
	private String noExportRSAPriKeyValue = null;
	private String noExportECDSAKeyType = null;
	private String noExportECDSAPubKeyValue = null;
	private String noExportECDSAPriKeyValue = null;
	private String noExportECDSAEncKeyType = null;
	private String noExportECDSAEncPubKeyValue = null;
	private String noExportECDSAEncPriKeyValue = null;
    private String noExportSM2KeyType = null;
    private String noExportSM2PubKeyValue = null;
    private String noExportSM2PriKeyValue = null;
    private String noExportSM2EncPubKeyValue = null;
    private String noExportSM2EncPriKeyValue = null;
	private String NoExportDSAKeyType = null;
	private String noExportDSAPubKeyValue = null;
	private String noExportDSAPriKeyValue = null;
	private String p11ProviderName = null;
	private String p11Description = null;
	private String p11SlotListIndex = null;
	/**
	 * Starts as an empty string rather than null, so isReLoaded on an instance that never read a
	 * P11 config compares "" with p11File.
	 */
	private String p11Library = "";
	/**
	 * Maps a DERObjectIdentifier from X509Name.DefaultLookUp to the rule text from the DNRULES
	 * section; null until a file is loaded, and set back to null when a loaded file has no DNRULES
	 * section.
	 */
	private static HashMap dnrules = null;
	/**
	 * Taken from the CLASS key of the DNRULES section, which is kept out of dnrules; stays null if
	 * that key never appears.
	 */
	private static String dnConvertClass = null;
	/**
	 * Whether the ini file and the P11 config were found.
	 * Both start true, so getters pass on an instance that never loaded a file.
	 */
	private boolean iniFileFound = true;
	private boolean p11ConfigFound = true;
	/**
	 * Second section consulted by LoadOpt(String) when a tag is passed; its values are applied
	 * after the tagged section's.
	 */
	private String SEC_PUBLIC = "PUBLIC";
	private String P11_SLOT = "P11Slot";
	/**
	 * Read from the P11Slot key of the JNIUse section and returned by getSlot.
	 */
	private String p11_slot = null;
	private String DN_RULES = "DNRULES";
	/**
	 * Not touched by either LoadOpt; only the setter below fills it.
	 */
	private String poolConfig ;
	public String getPoolConfig() {
		return poolConfig;
	}
	public void setPoolConfig(String poolConfig) {
		this.poolConfig = poolConfig;
	}
	private String SOFT_USE_JNI = "SoftUseJNI";
	private String SECP_REPLACE_ECDSA = "SecpReplaceEcdsa";
	private boolean secpReplaceECDSA = true;
	private String SUPPORT_STREAM = "supportStream";
	private boolean supportStream = true;
	/**
	 * LoadOpt only ever sets this to true, so once any load turns it on it stays on for the
	 * process.
	 */
	public static boolean isSoftUseJni = false;
	private String X509Name_Special_Characters = "X509NameSpecialCharacters";
	/**
	 * Default set used when the ini has no X509NameSpecialCharacters key; an ini value replaces
	 * the whole set rather than adding to it.
	 */
	private static String X509NameSpecialCharacters = "," 
													+ "\"" 
													+ "\\" 
													+ "=" 
													+ "#"
													+ "+"
													+ "<" 
													+ ">" 
													+ ";"
													+ '\n';
	private String Sort_PKCS7_AuthData = "SortPKCS7AuthData";
	/**
	 * Starts true and LoadOpt can only turn it off; only setSortPKCS7AuthData can turn it back on.
	 */
	private static boolean SortPKCS7AuthData = true;

	/**
	 * Loads settings from the ini file named by the PKIToolConfig system property, else
	 * ./pkitool.ini in the working directory. A non-null tag replaces the default section name. If
	 * the file is missing, every field keeps its default and iniFileFound turns false, which makes the
	 * ini-backed getters throw.
	 */
	public void LoadOpt(String tag) throws PKIException {
		// The tag becomes the section name for this and every later load on the instance, and
		// getTagName reports it.
		if (tag != null) {
			PKITOOL = tag;
		}
		// The PKIToolConfig system property takes precedence; the relative default path is
		// resolved against the working directory.
		String propertyPath = System.getProperty("PKIToolConfig");
		String defaultPath = "./pkitool.ini";
		boolean usePropertyPath = true;
		if (propertyPath == null) {
			usePropertyPath = false;
			File file = new File(defaultPath);
			// A missing file is not an error here: loading stops quietly and the guarded getters
			// throw later. The printed user.dir shows where ./pkitool.ini was looked for.
			if (!file.exists()) {
				iniFileFound = false;
				System.out.println(System.getProperty("user.dir"));
				System.out
						.println("Couldn't find config file named 'pkitool.ini'. All the pkitool parameters will be set to default value.");
			}
		} else {
			File file = new File(propertyPath);
			if (!file.exists()) {
				iniFileFound = false;
				System.out
						.println("Couldn't find config file named 'pkitool.ini'. All the pkitool parameters will be set to default value.");
			}
		}
		// Every read below goes through ProFile.getValue; the null checks after most calls are the
		// only handling of a key that is absent.
		if (iniFileFound) {
			ProFile file = new ProFile();
			if (usePropertyPath) {
				file.load(propertyPath);
			} else {
				file.load(defaultPath);
			}
			// The ini value is hex, two digits per byte, and the bytes become a String in the
			// platform default charset; for example eight hex digits give four bytes and so four
			// single-byte characters.
			String X509NameSpecialCharactersStr = file.getValue(PKITOOL, X509Name_Special_Characters);
			if(X509NameSpecialCharactersStr != null){
				X509NameSpecialCharacters = new String(Hex.decode(X509NameSpecialCharactersStr));
			}
			String SortPKCS7AuthDataStr = file.getValue(PKITOOL, Sort_PKCS7_AuthData);
			// Only the word false, in any case, turns this flag off; a missing key or any other
			// text leaves it as it was, and nothing here turns it back on.
			if ("false".equalsIgnoreCase(SortPKCS7AuthDataStr)) {
				SortPKCS7AuthData = false;
			}
			String secp2ECDSAStr = file.getValue(PKITOOL, SECP_REPLACE_ECDSA);
			if ("false".equalsIgnoreCase(secp2ECDSAStr)) {
				secpReplaceECDSA = false;
			}
			String supportStreamStr = file.getValue(PKITOOL, SUPPORT_STREAM);
			if ("false".equalsIgnoreCase(supportStreamStr)) {
				setSupportStream(false);
			}
			String strVerifyP10Sig = file.getValue(PKITOOL, VERIFY_P10);
			// This flag works the other way round: only the word true turns it on, and a later
			// load without the key does not turn it off.
			if ("true".equalsIgnoreCase(strVerifyP10Sig)) {
				verifyP10Signature = true;
			}
			String strReverseDN = file.getValue(PKITOOL, REVERSE_DN);
			// reverseDN is static, so turning it off here affects every instance and every caller
			// of isReverseDN.
			if (strReverseDN != null && "false".equalsIgnoreCase(strReverseDN)) {
				reverseDN = false;
			}
			String strUseJni = file.getValue(PKITOOL, this.SOFT_USE_JNI);
			if ((strUseJni != null) && ("true".equalsIgnoreCase(strUseJni))) {
				isSoftUseJni = true;
			}
			jniUse = file.getValue(PKITOOL, JNIUSE);
			if (jniUse == null) {
				System.out.println("did not get JNIUSE from pkitool.ini, now set jniUse JNI2...");
				jniUse = "JNI2";
			}
			// Unlike jniUse there is no fallback, so hardUse takes whatever getValue returns for
			// the key, replacing the "P11" default.
			hardUse = file.getValue(PKITOOL, HardUse);
			String strTeletex = file.getValue(PKITOOL, TELETEX_STRING);
			// Both null and the empty string are ignored, so a blank TeletexString key keeps the
			// previous value.
			if (strTeletex != null && !"".equalsIgnoreCase(strTeletex)) {
				teletexstr = strTeletex;
			}
			if (tag != null && tag.equals(PKITOOL)) {
				String X509NameSpecialCharactersStr1 = file.getValue(SEC_PUBLIC, X509Name_Special_Characters);
				if(X509NameSpecialCharactersStr1 != null){
					X509NameSpecialCharacters = new String(Hex.decode(X509NameSpecialCharactersStr1));
				}
				SortPKCS7AuthDataStr = file.getValue(SEC_PUBLIC, Sort_PKCS7_AuthData);
				if ("false".equalsIgnoreCase(SortPKCS7AuthDataStr)) {
					SortPKCS7AuthData = false;
				}
				secp2ECDSAStr = file.getValue(SEC_PUBLIC, SECP_REPLACE_ECDSA);
				if ("false".equalsIgnoreCase(secp2ECDSAStr)) {
					secpReplaceECDSA = false;
				}
				supportStreamStr = file.getValue(SEC_PUBLIC, SUPPORT_STREAM);
				if ("false".equalsIgnoreCase(supportStreamStr)) {
					setSupportStream(false);
				}
				strReverseDN = file.getValue(SEC_PUBLIC, REVERSE_DN);
				if (strReverseDN != null	&& "false".equalsIgnoreCase(strReverseDN)) {
					reverseDN = false;
				}
				String strTeletex1 = file.getValue(SEC_PUBLIC, TELETEX_STRING);
				if (strTeletex1 != null && !"".equalsIgnoreCase(strTeletex1)) {
					teletexstr = strTeletex1;
				}
				String strUseJni1 = file.getValue(SEC_PUBLIC, this.SOFT_USE_JNI);
				if ((strUseJni1 != null) && ("true".equalsIgnoreCase(strUseJni1))) {
					isSoftUseJni = true;
				}
			}

			// Each key of the DNRULES section is one rule; the map is rebuilt from scratch on
			// every load that finds the section.
			String[] strRules = file.getKeys(DN_RULES);
			if (strRules != null) {
				dnrules = new HashMap();
				for (int i = 0; i < strRules.length; i++) {
					String value = file.getValue(DN_RULES, strRules[i]);
					// CLASS is matched without regard to case and stored separately instead of as
					// a rule.
					if ("CLASS".equalsIgnoreCase(strRules[i])) {
						dnConvertClass = value;
					} else {
						// The key is lowercased before the lookup, and the looked-up object, not
						// the key text, becomes the map key; a later key that resolves to the same
						// object replaces the earlier entry.
						DERObjectIdentifier oid = (DERObjectIdentifier) X509Name.DefaultLookUp.get(strRules[i].toLowerCase());
						dnrules.put(oid, value);
					}
				}
			} else {
				dnrules = null;
			}
			// All of these reads use the section named by jniUse. For example, with JNIUse=JNI2
			// the SDF and P11 paths come from the [JNI2] section.
			sdfConfigFile = file.getValue(jniUse, SDFConfigFile);
			sdfLibraryPath = file.getValue(jniUse, SDFLibraryPath);
			p11_slot = file.getValue(jniUse, P11_SLOT);
			p11File = file.getValue(jniUse, P11_FILE);
			if(p11File != null){
				// The regex matches two backslashes in a row, so "a\\\\b" (two backslashes)
				// becomes "a/b", while a single backslash is left as it is.
				p11File = p11File.replaceAll("\\\\\\\\", "/");
			}
			p11Config = file.getValue(jniUse, P11_CONFIG);
			p11Password = file.getValue(jniUse, P11_PASSWORD);
			supportKeySize = file.getValue(jniUse, SUPPORT_KEY_SIZE);
			masterKeyEnc = file.getValue(jniUse, MASTERKEY_ENC);
			masterKeyType = file.getValue(jniUse, MASTERKEY_TYPE);
			masterKeyValue = file.getValue(jniUse, MASTERKEY_VALUE);
			SSF33Key = file.getValue(jniUse, SSF33_KEY);
			SSF33KeyGenerate = file.getValue(jniUse, SSF33_KEYGEN);
			SSF33ECB = file.getValue(jniUse, SSF33_ECB);
			// The no-export values stay raw strings; only the RSA key count is parsed, and that
			// happens in getNoExportRSAKeyCount.
			noExportRSAKeyCount = file
					.getValue(jniUse, NOEXPORT_RSA_KEYCOUNT);
			noExportRSAKeyType = file.getValue(jniUse, NOEXPORT_RSA_KEYTYPE);
			noExportRSAKeyValue = file.getValue(jniUse, NOEXPORT_RSA_KEYVALUE);
			noExportRSAPubKeyValue = file.getValue(jniUse,
					NOEXPORT_RSA_PUBKEYVALUE);
			noExportRSAPriKeyValue = file.getValue(jniUse,
					NOEXPORT_RSA_PRVKEYVALUE);
			noExportECDSAKeyType = file.getValue(jniUse,
					NOEXPORT_ECDSA_KEYTYPE);
			noExportECDSAPubKeyValue = file.getValue(jniUse,
					NOEXPORT_ECDSA_PUBKEYVALUE);
			noExportECDSAPriKeyValue = file.getValue(jniUse,
					NOEXPORT_ECDSA_PRVKEYVALUE);
			NoExportDSAKeyType = file
					.getValue(jniUse, NOEXPORT_DSA_KEYTYPE);
			noExportDSAPubKeyValue = file.getValue(jniUse,
					NOEXPORT_DSA_PUBKEYVALUE);
			noExportDSAPriKeyValue = file.getValue(jniUse,
					NOEXPORT_DSA_PRVKEYVALUE);
			noExportECDSAEncKeyType = file.getValue(jniUse,
					NOEXPORT_ECDSA_ENCKEYTYPE);
			noExportECDSAEncPubKeyValue = file.getValue(jniUse,
					NOEXPORT_ECDSA_ENCPUBKEYVALUE);
			noExportECDSAEncPriKeyValue = file.getValue(jniUse,
					NOEXPORT_ECDSA_ENCPRVKEYVALUE);
            // Each SM2 value falls back to the matching ECDSA key in the same section, so a
            // section that sets only NoExportECDSAPubKeyValue yields the same text from the ECDSA
            // and SM2 getters.
            noExportSM2KeyType = file.getValue(jniUse,
                    NOEXPORT_SM2_KEYTYPE);
            if(noExportSM2KeyType == null){
                noExportSM2KeyType = file.getValue(jniUse,
                        NOEXPORT_ECDSA_KEYTYPE);
            }
            noExportSM2PubKeyValue = file.getValue(jniUse,
                    NOEXPORT_SM2_PUBKEYVALUE);
            if(noExportSM2PubKeyValue == null){
                noExportSM2PubKeyValue = file.getValue(jniUse,
                        NOEXPORT_ECDSA_PUBKEYVALUE);
            }
            noExportSM2PriKeyValue = file.getValue(jniUse,
                    NOEXPORT_SM2_PRVKEYVALUE);
            if(noExportSM2PriKeyValue == null){
                noExportSM2PriKeyValue = file.getValue(jniUse,
                        NOEXPORT_ECDSA_PRVKEYVALUE);
            }
            noExportSM2EncPubKeyValue = file.getValue(jniUse,
                    NOEXPORT_SM2_ENCPUBKEYVALUE);
            if(noExportSM2EncPubKeyValue == null){
                noExportSM2EncPubKeyValue = file.getValue(jniUse,
                        NOEXPORT_ECDSA_ENCPUBKEYVALUE);
            }
            noExportSM2EncPriKeyValue = file.getValue(jniUse,
                    NOEXPORT_SM2_ENCPRVKEYVALUE);
            if(noExportSM2EncPriKeyValue == null){
                noExportSM2EncPriKeyValue = file.getValue(jniUse,
                        NOEXPORT_ECDSA_ENCPRVKEYVALUE);
            }
			// p11ConfigFound becomes false when P11Config is absent or names a missing file. Nothing in
			// this class sets it back to true, so the P11 getters keep throwing for this instance
			// afterwards.
			if (p11Config == null) {
				p11ConfigFound = false;
			} else {
				File p11ConfigFile = new File(p11Config);
				if (!p11ConfigFile.exists()) {
					p11ConfigFound = false;
				}
			}
			// The P11 config is read as a Java Properties file, and only its name, library,
			// description and slotListIndex keys are used.
			if (p11ConfigFound) {
				Properties props = new Properties();
				try {
					FileInputStream p11In = new FileInputStream(p11Config);
					try {
						props.load(p11In);
					} finally {
						p11In.close();
					}
					p11ProviderName = props.getProperty(P11_CFG_NAME);
					p11Library = props.getProperty(P11_CFG_LIBRARY);
					p11Description = props.getProperty(P11_CFG_DESCRIPTION);
					p11SlotListIndex = props
							.getProperty(P11_CFG_SLOTLISTINDEX);
					if(p11Library != null){
						// This pattern matches three backslashes in a row, so a run of exactly two
						// is left as it is; the result is what isReLoaded compares with p11File.
						p11Library = p11Library.replaceAll("\\\\\\\\\\\\", "/");
					}
				} catch (IOException e) {
				}
			}
		}
	}

	// 从硬件会话配置装载参数
	public void LoadOpt(HardSessionCfg hardSessionCfg) throws PKIException {
		// Copies the device settings from hardSessionCfg without reading any file. It leaves
		// iniFileFound, p11ConfigFound, jniUse, the SDF paths, p11Config, the ECDSA encryption key
		// type and every static field unchanged, so the getters throw only if an earlier
		// LoadOpt(String) on this instance missed a file.
		this.secpReplaceECDSA = hardSessionCfg.isSecpReplaceECDSA();
		this.supportStream = hardSessionCfg.isSupportStream();
		this.verifyP10Signature = hardSessionCfg.isVerifyP10Signature();
		this.p11_slot = hardSessionCfg.getP11_slot();
		this.p11File = hardSessionCfg.getP11File();
		this.p11Password = hardSessionCfg.getP11Password();
		this.supportKeySize = hardSessionCfg.getSupportKeySize();
		this.masterKeyEnc = hardSessionCfg.getMasterKeyEnc();
		this.masterKeyType = hardSessionCfg.getMasterKeyType();
		this.masterKeyValue = hardSessionCfg.getMasterKeyValue();
		this.SSF33Key = hardSessionCfg.getSSF33Key();
		this.SSF33KeyGenerate = hardSessionCfg.getSSF33KeyGenerate();
		this.SSF33ECB = hardSessionCfg.getSSF33ECB();
		this.noExportRSAKeyCount = hardSessionCfg.getNoExportRSAKeyCount();
		this.noExportRSAKeyType = hardSessionCfg.getNoExportRSAKeyType();
		this.noExportRSAKeyValue = hardSessionCfg.getNoExportRSAKeyValue();
		this.noExportRSAPubKeyValue = hardSessionCfg
				.getNoExportRSAPubKeyValue();
		this.noExportRSAPriKeyValue = hardSessionCfg
				.getNoExportRSAPriKeyValue();
		this.noExportECDSAKeyType = hardSessionCfg.getNoExportECDSAKeyType();
		this.noExportECDSAPubKeyValue = hardSessionCfg
				.getNoExportECDSAPubKeyValue();
		this.noExportECDSAPriKeyValue = hardSessionCfg
				.getNoExportECDSAPriKeyValue();
		this.noExportECDSAEncPubKeyValue = hardSessionCfg
				.getNoExportECDSAEncPubKeyValue();
		this.noExportECDSAEncPriKeyValue = hardSessionCfg
				.getNoExportECDSAEncPriKeyValue();
        this.noExportSM2KeyType = hardSessionCfg.getNoExportSM2KeyType();
        this.noExportSM2PubKeyValue = hardSessionCfg.getNoExportSM2PubKeyValue();
        this.noExportSM2PriKeyValue = hardSessionCfg.getNoExportSM2PriKeyValue();
        this.noExportSM2EncPubKeyValue = hardSessionCfg.getNoExportSM2EncPubKeyValue();
        this.noExportSM2EncPriKeyValue = hardSessionCfg.getNoExportSM2EncPriKeyValue();
		this.NoExportDSAKeyType = hardSessionCfg.getNoExportDSAKeyType();
		this.noExportDSAPubKeyValue = hardSessionCfg.getNoExportDSAPubKeyValue();
		this.noExportDSAPriKeyValue = hardSessionCfg.getNoExportDSAPriKeyValue();
		this.p11ProviderName = hardSessionCfg.getP11ProviderName();
		this.p11Library = hardSessionCfg.getP11Library();
		this.p11Description = hardSessionCfg.getP11Description();
		this.p11SlotListIndex = hardSessionCfg.getP11SlotListIndex();
	}

	// PKCS11配置中的库路径是否与P11File一致
	public boolean isReLoaded() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		if (!p11ConfigFound) {
			throw new PKIException("8599", "couldn't find '"
					+ this.p11Config + "' file");
		}
		
		// The comparison is exact and case-sensitive, so "C:/p11.dll" and "c:/p11.dll" give false,
		// and a null library gives false.
		return p11Library != null && p11Library.equals(p11File);
	}

	/**
	 * Static, so it reflects the last load on any instance and is true if no load has turned it
	 * off.
	 */
	public static boolean isReverseDN() {
		return reverseDN;
	}

	public boolean isVerifyP10Signature() {
		return verifyP10Signature;
	}

	/**
	 * Instance getter over a static field, so it returns the value from whichever instance loaded
	 * last.
	 */
	public String getHardUse() {
		return hardUse;
	}

	public String getJniUse() {
		return jniUse;
	}

	/**
	 * This and the later getters that test iniFileFound throw PKIException code 8599 once
	 * LoadOpt(String) missed the ini file; otherwise they return the stored value, which can be
	 * null when the key was absent.
	 */
	public String getSdfConfigFile() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return sdfConfigFile;
	}

	public String getSdfLibraryPath() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return sdfLibraryPath;
	}

	public String getMasterKeyEnc() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return masterKeyEnc;
	}

	public int getNoExportRSAKeyCount() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		// -1 is the result for a missing or unparsable count.
		int keyCount = -1;
		try {
			// "3" gives 3, while null or "abc" makes parseInt throw NumberFormatException, which
			// the empty catch turns into -1.
			keyCount = Integer.parseInt(noExportRSAKeyCount);
		} catch (Exception e) {
			
		}
		return keyCount;
	}

	public String getNoExportRSAKeyType() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyType;
	}

	/**
	 * Returns the ECDSA key type field; the SM2 type, which may fall back to the same ini key, has
	 * its own getter.
	 */
	public String getNoExportECCKeyType() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAKeyType;
	}

	public String getNoExportECDSAPubKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAPubKeyValue;
	}

	public String getNoExportECDSAPriKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAPriKeyValue;
	}

	public String getNoExportDSAKeyType() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return NoExportDSAKeyType;
	}

	public String getNoExportDSAPubKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportDSAPubKeyValue;
	}

	public String getNoExportDSAPriKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportDSAPriKeyValue;
	}

	public String getNoExportRSAKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyValue;
	}

	public String getNoExportRSAPriKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAPriKeyValue;
	}

	public String getNoExportRSAPubKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAPubKeyValue;
	}

	public String getP11Config() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11Config;
	}

	public String getP11File() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11File;
	}

	public String getP11Password() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11Password;
	}

	public String getSupportKeySize() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return supportKeySize;
	}

	public String getSSF33ECB() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33ECB;
	}

	public String getSSF33Key() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33Key;
	}

	public String getSSF33KeyGenerate() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33KeyGenerate;
	}

	/**
	 * The P11 getters check p11ConfigFound instead, so they throw whenever the P11 config file was
	 * missing, even if the ini file loaded.
	 */
	public String getP11ProviderName() throws PKIException {
		if (!p11ConfigFound) {
			throw new PKIException("8599", "couldn't find '"
					+ this.p11Config + "' file");
		}

		// Prefixes the configured name in the style of SunPKCS11 provider names: a name of "hsm"
		// gives "SunPKCS11-hsm", and a null name gives "SunPKCS11-null".
		return "SunPKCS11-" + p11ProviderName;
	}

	/**
	 * Appends the number to the stored value: "RSAKEY" with keyID 2 gives "RSAKEY2". A null value
	 * gives "null2", since string concatenation prints null as text.
	 */
	public String getNoExportRSAKey(int keyID) throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyValue + keyID;
	}

	public String getMasterKeyType() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}

		return masterKeyType;
	}

	public String getMasterKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}

		return masterKeyValue;
	}

	public String getP11Description() throws PKIException {
		if (!p11ConfigFound) {
			throw new PKIException("8599", "couldn't find '"
					+ this.p11Config + "' file");
		}

		return p11Description;
	}

	public String getP11Library() throws PKIException {
		if (!p11ConfigFound) {
			throw new PKIException("8599", "couldn't find '"
					+ this.p11Config + "' file");
		}

		return p11Library;
	}

	public String getP11SlotListIndex() throws PKIException {
		if (!p11ConfigFound) {
			throw new PKIException("8599", "couldn't find '"
					+ this.p11Config + "' file");
		}

		return p11SlotListIndex;
	}

	public static String getTeletexstr() {
		return teletexstr;
	}

	/**
	 * Returns the ECDSA encryption key type, which only LoadOpt(String) sets;
	 * LoadOpt(HardSessionCfg) leaves it unchanged.
	 */
	public String getNoExportECCEncKeyType() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncKeyType;
	}

	public String getNoExportECDSAEncPubKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncPubKeyValue;
	}

	public String getNoExportECDSAEncPriKeyValue() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncPriKeyValue;
	}

	/**
	 * Returns the P11Slot value from the jniUse section, or the slot copied from a HardSessionCfg.
	 */
	public String getSlot() throws PKIException {
		if (!iniFileFound) {
			throw new PKIException("8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11_slot;
	}
	
	/**
	 * The SM2 getters may return text read under the ECDSA keys, because of the fallback in
	 * LoadOpt(String).
	 */
	public String getNoExportSM2KeyType() throws PKIException {
        if (!iniFileFound) {
            throw new PKIException("8599",
                    "couldn't find 'pkitool.ini' file");
        }
        return noExportSM2KeyType;
    }
	
    public String getNoExportSM2PubKeyValue() throws PKIException {
        if (!iniFileFound) {
            throw new PKIException("8599",
                    "couldn't find 'pkitool.ini' file");
        }
        return noExportSM2PubKeyValue;
    }
    
    public String getNoExportSM2PriKeyValue() throws PKIException {
        if (!iniFileFound) {
            throw new PKIException("8599",
                    "couldn't find 'pkitool.ini' file");
        }
        return noExportSM2PriKeyValue;
    }

    public String getNoExportSM2EncPubKeyValue() throws PKIException {
        if (!iniFileFound) {
            throw new PKIException("8599",
                    "couldn't find 'pkitool.ini' file");
        }
        return noExportSM2EncPubKeyValue;
    }

    public String getNoExportSM2EncPriKeyValue() throws PKIException {
        if (!iniFileFound) {
            throw new PKIException("8599",
                    "couldn't find 'pkitool.ini' file");
        }
        return noExportSM2EncPriKeyValue;
    }

	/**
	 * Returns the shared map itself, which is null until a load finds a DNRULES section.
	 */
	public static Map getDnRules() {
		return dnrules;
	}
	
	/**
	 * Returns PKITOOL unless a tag was passed to LoadOpt(String).
	 */
	public String getTagName(){
		return this.PKITOOL;
	}

	/**
	 * Reads the public static flag, so any instance returns the same value.
	 */
	public boolean getIsSoftUseJni() {
		return isSoftUseJni;
	}

	public boolean isSecpReplaceECDSA() {
		return secpReplaceECDSA;
	}

	/**
	 * Overrides the ini value for this instance; a later LoadOpt(String) can turn it off again but
	 * never on.
	 */
	public void setSecpReplaceECDSA(boolean secpReplaceECDSA) {
		this.secpReplaceECDSA = secpReplaceECDSA;
	}

	public boolean isSupportStream() {
		return supportStream;
	}

	public void setSupportStream(boolean supportStream) {
		this.supportStream = supportStream;
	}

	/**
	 * Returns the default set unless an ini value replaced it.
	 */
	public static String getX509NameSpecialCharacters() {
		return X509NameSpecialCharacters;
	}
	
	public static boolean isSortPKCS7AuthData(){
		return SortPKCS7AuthData;
	}

	/**
	 * The only way to turn sorting back on once a load has turned it off; the change applies to
	 * every instance.
	 */
	public static void setSortPKCS7AuthData(boolean sortPKCS7AuthData) {
		SortPKCS7AuthData = sortPKCS7AuthData;
	}
	
	/**
	 * Null unless the DNRULES section has a CLASS key.
	 */
	public static String getDnConvertClass() {
		return dnConvertClass;
	}
}
