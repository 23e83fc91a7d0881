package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

/**
 * A kind of hardware key that is made ready before use.
 */
public interface KeyTypeInterface {

	/** Makes the key ready; 0 on success. */
	int init();
}
