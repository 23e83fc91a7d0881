/*
 * Holds a named set of device settings as Properties and reads each one by its fixed key, with no
 * caching or conversion. Most getters return the raw string, or null when the key is absent. The
 * three boolean getters compare their value case-insensitively against a single word, so any other
 * value falls back to that getter's default.
 */
package cn.com.talvevo.ida.util.pki.config;

import java.util.Properties;

/**
 * The settings of a hardware session given in code instead of a pkitool.ini section: a name and
 * the same keys as a device section of pkitool.ini (P11File, SDFLibraryPath, NoExportRSAKeyType,
 * ...), plus the PKCS#11 provider keys (name, library, description, slotListIndex).
 */
public class HardSessionCfg {

	private final String cfgName;

	/**
	 * Kept by reference, so changes the caller makes to this Properties later show through the
	 * getters.
	 */
	private final Properties settings;

	public HardSessionCfg(String cfgName, Properties settings) {
		this.cfgName = cfgName;
		this.settings = settings;
	}

	/**
	 * Properties.getProperty also looks in the Properties' defaults and returns null when the key
	 * is in neither.
	 */
	private String get(String key) {
		return settings.getProperty(key);
	}

	public String getCfgName() {
		return cfgName;
	}

	/** SecpReplaceEcdsa, default true. */
	public boolean isSecpReplaceECDSA() {
		// Only "false" in any case turns this off; an absent key or "no" gives true, "FALSE" gives
		// false.
		return !"false".equalsIgnoreCase(get("SecpReplaceEcdsa"));
	}

	/** supportStream, default true. */
	public boolean isSupportStream() {
		// As above, an absent key gives true and only "false" gives false.
		return !"false".equalsIgnoreCase(get("supportStream"));
	}

	/** VerifyP10Signature, default false. */
	public boolean isVerifyP10Signature() {
		// Only "true" in any case turns this on; an absent key or "yes" gives false.
		return "true".equalsIgnoreCase(get("VerifyP10Signature"));
	}

	public String getSdfLibraryPath() {
		return get("SDFLibraryPath");
	}

	public String getSdfConfigFile() {
		return get("SDFConfigFile");
	}

	/**
	 * Device slot from key P11Slot, separate from the provider's slotListIndex read by
	 * getP11SlotListIndex.
	 */
	public String getP11_slot() {
		return get("P11Slot");
	}

	public String getP11File() {
		return get("P11File");
	}

	public String getP11Password() {
		return get("P11Password");
	}

	public String getSupportKeySize() {
		return get("SupportKeySize");
	}

	public String getMasterKeyEnc() {
		return get("MasterKeyEnc");
	}

	public String getMasterKeyType() {
		return get("MasterKeyType");
	}

	public String getMasterKeyValue() {
		return get("MasterKeyValue");
	}

	public String getSSF33Key() {
		return get("SSF33Key");
	}

	public String getSSF33KeyGenerate() {
		return get("SSF33KeyGenerate");
	}

	public String getSSF33ECB() {
		return get("SSF33ECB");
	}

	public String getNoExportRSAKeyCount() {
		return get("NoExportRSAKeyCount");
	}

	public String getNoExportRSAKeyType() {
		return get("NoExportRSAKeyType");
	}

	public String getNoExportRSAKeyValue() {
		return get("NoExportRSAKeyValue");
	}

	public String getNoExportRSAPubKeyValue() {
		return get("NoExportRSAPubKeyValue");
	}

	public String getNoExportRSAPriKeyValue() {
		return get("NoExportRSAPriKeyValue");
	}

	public String getNoExportECDSAKeyType() {
		return get("NoExportECDSAKeyType");
	}

	public String getNoExportECDSAPubKeyValue() {
		return get("NoExportECDSAPubKeyValue");
	}

	public String getNoExportECDSAPriKeyValue() {
		return get("NoExportECDSAPriKeyValue");
	}

	public String getNoExportECDSAEncPubKeyValue() {
		return get("NoExportECDSAEncPubKeyValue");
	}

	public String getNoExportECDSAEncPriKeyValue() {
		return get("NoExportECDSAEncPriKeyValue");
	}

	public String getNoExportSM2KeyType() {
		return get("NoExportSM2KeyType");
	}

	public String getNoExportSM2PubKeyValue() {
		return get("NoExportSM2PubKeyValue");
	}

	public String getNoExportSM2PriKeyValue() {
		return get("NoExportSM2PriKeyValue");
	}

	public String getNoExportSM2EncPubKeyValue() {
		return get("NoExportSM2EncPubKeyValue");
	}

	public String getNoExportSM2EncPriKeyValue() {
		return get("NoExportSM2EncPriKeyValue");
	}

	public String getNoExportDSAKeyType() {
		return get("NoExportDSAKeyType");
	}

	public String getNoExportDSAPubKeyValue() {
		return get("NoExportDSAPubKeyValue");
	}

	public String getNoExportDSAPriKeyValue() {
		return get("NoExportDSAPriKeyValue");
	}

	/**
	 * The four provider getters read the lower-case keys name, library, description and
	 * slotListIndex, apart from the capitalized device keys above.
	 */
	public String getP11ProviderName() {
		return get("name");
	}

	public String getP11Library() {
		return get("library");
	}

	public String getP11Description() {
		return get("description");
	}

	public String getP11SlotListIndex() {
		return get("slotListIndex");
	}
}
