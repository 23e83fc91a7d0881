package cn.com.talvevo.ida.exception;

/**
 * Messages of the PKI 3.0 part of the library, each its code followed by its description;
 * they are passed to PKIException as the description and its code is read from the front.
 */
public final class PKI30ExceptionMessage {

	private PKI30ExceptionMessage() {
	}

	// EdDSA / X25519 / X448 keys
	public static final String PK30E0001 = "PK30E0001 the key type does not match the key data";
	public static final String PK30E0002 = "PK30E0002 the key data is neither a public nor a private key";
	public static final String PK30E0003 = "PK30E0003 unsupported Edwards curve algorithm";

	// GM (SM2) PKCS#7
	public static final String PK30E0100 = "PK30E0100 no session is set";
	public static final String PK30E0101 = "PK30E0101 no signing parameter is given";
	public static final String PK30E0102 = "PK30E0102 the signing mechanism must be SM3withSM2";
	public static final String PK30E0103 = "PK30E0103 no signing certificate is given";
	public static final String PK30E0104 = "PK30E0104 the source data is null";
	public static final String PK30E0105 = "PK30E0105 no signed data is loaded";

	// one-time passwords
	public static final String PK30E0200 = "PK30E0200 the secret key is shorter than 16 bytes";
	public static final String PK30E0201 = "PK30E0201 the OTP value to truncate is null";
	public static final String PK30E0202 = "PK30E0202 the OTP value must be 16 or 32 bytes long";
	public static final String PK30E0203 = "PK30E0203 SM4 encryption of the OTP input failed";
	public static final String PK30E0204 = "PK30E0204 the challenge is shorter than 4 bytes";
	public static final String PK30E0205 = "PK30E0205 the counter is negative";

	// soft signing
	public static final String PK30E0300 = "PK30E0300 a hash to verify must be 32 bytes long";

	// key derivation
	public static final String PK30E0400 = "PK30E0400 the mechanism has no DeriveKeyParam";
	public static final String PK30E0401 = "PK30E0401 the derive parameter has no user id";
	public static final String PK30E0402 = "PK30E0402 the derive time must be positive";
	public static final String PK30E0403 = "PK30E0403 the user id is too short for the derive time";
	public static final String PK30E0404 = "PK30E0404 key derivation supports SM4_ECB and AES_ECB only";
}
