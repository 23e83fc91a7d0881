package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * The initialisation vector of a CBC (or CTR) mechanism.
 */
public class CBCParam {

	private byte[] iv;

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public CBCParam setIv2This(byte[] iv) {
		this.iv = iv;
		return this;
	}
}
