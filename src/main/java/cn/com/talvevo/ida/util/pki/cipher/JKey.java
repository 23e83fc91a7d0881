package cn.com.talvevo.ida.util.pki.cipher;

/**
 * A key of the crypto sessions: its type name ("RSA_Public", "SM2_Private", "SM4", "DESede", ...)
 * and its encoded value, or for a key kept inside a device the key's number there.
 */
public class JKey implements Cloneable {

	private String keyType;

	private byte[] key;

	private long keyID;

	private String ecdsaType;

	public JKey() {
	}

	public JKey(String keyType, byte[] key) {
		this.keyType = keyType;
		this.key = key;
	}

	/** A key held by a device under the number keyID ("RSA_PrivateID", "SM2_PrivateID"). */
	public JKey(String keyType, int keyID) {
		this.keyType = keyType;
		this.keyID = keyID;
	}

	public String getKeyType() {
		return keyType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public long getKeyID() {
		return keyID;
	}

	/** The curve name of an EC key that carries no encoding. */
	public String getEcdsaType() {
		return ecdsaType;
	}

	@Override
	public JKey clone() {
		JKey copy = new JKey(keyType, key == null ? null : key.clone());
		copy.keyID = keyID;
		copy.ecdsaType = ecdsaType;
		return copy;
	}
}
