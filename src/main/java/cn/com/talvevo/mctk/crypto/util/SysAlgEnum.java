package cn.com.talvevo.mctk.crypto.util;

/**
 * Symmetric algorithms for envelopes and SysCrypto; getAlg() is the name the managers switch on.
 */
public enum SysAlgEnum {
	SM4_ECB("SM4_ECB"), SM4_CBC("SM4_CBC"),
	AES128ECB("AES-128-ECB"), AES192ECB("AES-192-ECB"), AES256ECB("AES-256-ECB"),
	AES128CBC("AES-128-CBC"), AES192CBC("AES-192-CBC"), AES256CBC("AES-256-CBC"),
	DES3_ECB("DESede-ECB"), DES3_CBC("DESede-CBC");

	private String alg;

	private SysAlgEnum(String alg) {
		this.alg = alg;
	}

	public String getAlg() {
		return alg;
	}
}
