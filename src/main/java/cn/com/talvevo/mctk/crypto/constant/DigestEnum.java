package cn.com.talvevo.mctk.crypto.constant;

/**
 * Digest algorithms; getDigest() is the soft library's mechanism name.
 */
public enum DigestEnum {
	MD5("MD5"), SHA1("SHA1"), SHA256("SHA256"), SM3("SM3");

	private String digest;

	private DigestEnum(String digest) {
		this.digest = digest;
	}

	public String getDigest() {
		return digest;
	}
}
