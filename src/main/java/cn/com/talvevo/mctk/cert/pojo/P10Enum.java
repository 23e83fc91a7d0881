package cn.com.talvevo.mctk.cert.pojo;

/**
 * Kind of P10 asked for an existing certificate: UPDATE with a new key pair, DELAY (extension) with
 * the certificate's own key.
 */
public enum P10Enum {
	UPDATE, DELAY
}
