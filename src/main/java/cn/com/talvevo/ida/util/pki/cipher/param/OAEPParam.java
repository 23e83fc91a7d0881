package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * The encoding parameter (label) P of an RSA-OAEP mechanism.
 */
public class OAEPParam {

	private final byte[] p;

	public OAEPParam(byte[] p) {
		this.p = p;
	}

	public byte[] getP() {
		return p;
	}
}
