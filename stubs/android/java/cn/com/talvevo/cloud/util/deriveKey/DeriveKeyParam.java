// Stand-in for the cloud crypto SDK's DeriveKeyParam (cn.com.talvevo.cloud.util.deriveKey), which is
// not served by any registry: the input of a key derivation.
package cn.com.talvevo.cloud.util.deriveKey;

/**
 * The user id whose successive blocks derive a key, and how many rounds to derive.
 */
public class DeriveKeyParam {

	private final byte[] userId;

	private final int deriveTime;

	public DeriveKeyParam(byte[] userId, int deriveTime) {
		this.userId = userId;
		this.deriveTime = deriveTime;
	}

	public byte[] getUserId() {
		return userId;
	}

	public int getDeriveTime() {
		return deriveTime;
	}
}
