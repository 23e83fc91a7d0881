package cn.com.talvevo.mctk.crypto.util;

import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

/**
 * MAC algorithms MacUtil offers; getMechanism() gives the soft library's mechanism.
 */
public enum MACAlgEnum {
	DESEDE_MAC("DESedeMAC"), HMAC_SHA1("HMac-SHA1"), HMAC_SHA256("HMac-SHA256"), HMAC_SM3("HMac-SM3");

	private String mechanism;

	private MACAlgEnum(String mechanism) {
		this.mechanism = mechanism;
	}

	public Mechanism getMechanism() {
		return new Mechanism(mechanism);
	}
}
