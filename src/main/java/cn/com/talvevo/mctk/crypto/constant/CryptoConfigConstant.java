package cn.com.talvevo.mctk.crypto.constant;

/**
 * State of the crypto module shared between calls.
 */
public class CryptoConfigConstant {

	/** serial number of the signer certificate of the PKCS#7 last verified */
	public static String CERT_SERIALNUM_P7 = "";
}
