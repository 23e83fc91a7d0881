package cn.com.talvevo.mctk.cert.constant;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;

/**
 * Settings of the certificate module: the soft key store file and the alias last worked on.
 */
public class CertConfigConstant {

	/** alias of the certificate last loaded from a file */
	public static String CERT_ALIAS = "";

	/**
	 * @return the BKS key store of soft certificates
	 */
	public static String KEYSTOREFILEPATH() {
		return PNXConfigConstant.KEYSTOREFILEPATH();
	}
}
