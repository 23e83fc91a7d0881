package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An algorithm of the crypto sessions, named by its mechanism type ("SM3withSM2Encryption",
 * "SHA256", "SM4_ECB", "AES/CBC/PKCS7Padding", ...), with what the operation needs besides the key:
 * a parameter (CBCParam, PBEParam, a public key for SM3 with Z, ...), the padding switch, the SM2
 * user id, and the flags that the data given is already a hash.
 */
public class Mechanism implements Cloneable {

	/** The SM2 user id of GB/T 32918 when none is given. */
	private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

	private static final Set<String> DIGESTS = new HashSet<String>(Arrays.asList(
			"MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SM3"));

	private static final Set<String> KEY_PAIRS = new HashSet<String>(Arrays.asList(
			"RSA", "DSA", "ECDSA", "ECIES", "SM2", "X25519", "ED25519", "X448", "ED448"));

	/** Signature types besides the "&lt;digest&gt;with&lt;RSAEncryption|ECDSA|DSA&gt;" names. */
	private static final Set<String> SIGNS = new HashSet<String>(Arrays.asList(
			"SM3withSM2Encryption", "SM3withSM2Encryption_RAW", "SM3HashWithSM2Encryption",
			"RSA/ECB/PKCS1PADDING",
			"ECDSA_secp256r1_raw", "ECDSA_secp256r1_der", "ECDSA_secp256k1_raw", "ECDSA_secp256k1_der",
			"ECDSA_secp384r1_raw", "ECDSA_secp384r1_der",
			"SHA256withRSA/PSS_raw", "SHA256withRSA/PSS_der",
			"SHA256withRSAEncryption_raw", "SHA256withRSAEncryption_der"));

	private static final String DIGEST_SIGN = "(MD2|MD5|SHA1|SHA224|SHA256|SHA384|SHA512)with(RSAEncryption|ECDSA|DSA)";

	/** Digest algorithm OIDs by digest name. */
	private static final Map<String, String> DIGEST_OIDS = new HashMap<String, String>();
	static {
		DIGEST_OIDS.put("MD2", "1.2.840.113549.2.2");
		DIGEST_OIDS.put("MD5", "1.2.840.113549.2.5");
		DIGEST_OIDS.put("SHA1", "1.3.14.3.2.26");
		DIGEST_OIDS.put("SHA224", "2.16.840.1.101.3.4.2.4");
		DIGEST_OIDS.put("SHA256", "2.16.840.1.101.3.4.2.1");
		DIGEST_OIDS.put("SHA384", "2.16.840.1.101.3.4.2.2");
		DIGEST_OIDS.put("SHA512", "2.16.840.1.101.3.4.2.3");
		DIGEST_OIDS.put("SM3", "1.2.156.10197.1.401");
	}

	private String mechanismType;

	private Object param;

	private Object extParam;

	private boolean pad = true;

	private byte[] userId = DEFAULT_USER_ID.clone();

	private boolean smSignWithZ = true;

	private boolean verifyHash = false;

	/** Key length in bits: the AES key of an envelope, or the modulus of a raw RSA key. */
	private int keyLength = 2048;

	public Mechanism(String mechanismType) {
		this.mechanismType = mechanismType;
	}

	public String getMechanismType() {
		return mechanismType;
	}

	/**
	 * The name the BC provider (or the BC curve table) knows this mechanism by. Unpadded block
	 * ciphers (isPad false) get NoPadding.
	 */
	public String getNativeMechanismType() {
		String type = mechanismType;
		if (type.endsWith("withRSAEncryption") || type.startsWith("SHA256withRSAEncryption_")) {
			return type.substring(0, type.indexOf("with")) + "withRSA";
		}
		if (type.startsWith("SHA256withRSA/PSS_")) {
			return "SHA256withRSA/PSS";
		}
		if (type.startsWith("ECDSA_")) {
			return type.substring("ECDSA_".length(), type.lastIndexOf('_'));
		}
		if (type.startsWith("SM3withSM2Encryption")) {
			return "SM3withSM2";
		}
		if ("RSA/ECB/PKCS1PADDING".equals(type)) {
			return "RSA/ECB/PKCS1Padding";
		}
		if (type.endsWith("/PBOC")) {
			// the 0x80 padding of PBOC is added and removed by the session
			return type.substring(0, type.length() - "PBOC".length()) + "NoPadding";
		}
		if ("SM4_ECB".equals(type) || "SM4_CBC".equals(type)) {
			type = "SM4/" + type.substring(4) + "/PKCS7Padding";
		}
		if (!pad && type.endsWith("/PKCS7Padding")) {
			type = type.substring(0, type.length() - "PKCS7Padding".length()) + "NoPadding";
		}
		return type;
	}

	/** The digest name a signature mechanism hashes with, or null. */
	public String getSignType() {
		String type = mechanismType;
		if (type.matches(DIGEST_SIGN)) {
			return type.substring(0, type.indexOf("with"));
		}
		if (type.startsWith("SM3withSM2") || type.startsWith("SM3HashWithSM2")) {
			return "SM3";
		}
		if (type.startsWith("ECDSA_secp384r1")) {
			return "SHA384";
		}
		if (type.startsWith("ECDSA_") || type.startsWith("SHA256withRSA")) {
			return "SHA256";
		}
		return null;
	}

	public boolean isDigestabled() {
		return DIGESTS.contains(mechanismType);
	}

	public boolean isSignabled() {
		return SIGNS.contains(mechanismType) || mechanismType.matches(DIGEST_SIGN);
	}

	public boolean isMac() {
		return mechanismType.startsWith("HMac-") || mechanismType.endsWith("MAC");
	}

	public boolean isGenerateKeyPairabled() {
		return KEY_PAIRS.contains(mechanismType) || isSpecialEC();
	}

	/** True when the type is a named EC curve ("secp256r1", "secp384r1", ...). */
	public boolean isSpecialEC() {
		return !KEY_PAIRS.contains(mechanismType) && ECNamedCurveTable.getByName(mechanismType) != null;
	}

	/** True when an RSA signature is made of or checked against a given hash (see setVerifyHash). */
	public boolean isEnableHashSign() {
		return verifyHash && mechanismType.endsWith("withRSAEncryption");
	}

	public boolean isVerifyHash() {
		return verifyHash;
	}

	/** The data to sign or verify is already the hash. */
	public void setVerifyHash(boolean verifyHash) {
		this.verifyHash = verifyHash;
	}

	public boolean isPad() {
		return pad;
	}

	public void setPad(boolean pad) {
		this.pad = pad;
	}

	public Object getParam() {
		return param;
	}

	public void setParam(Object param) {
		this.param = param;
	}

	public Mechanism setParam2This(Object param) {
		this.param = param;
		return this;
	}

	public Object getExtParam() {
		return extParam;
	}

	public byte[] getUserId() {
		return userId;
	}

	public void setUserId(byte[] userId) {
		this.userId = userId;
	}

	public boolean isSmSignWithZ() {
		return smSignWithZ;
	}

	/** Whether an SM2 signature hashes Z (of the user id and public key) before the data. */
	public void setSmSignWithZ(boolean smSignWithZ) {
		this.smSignWithZ = smSignWithZ;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void setAesKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	/** The digest mechanism of a signature mechanism, or null. */
	public static Mechanism signMech2DigMech(Mechanism signMech) {
		String dig = signMech.getSignType();
		return dig == null ? null : new Mechanism(dig);
	}

	/** The OID of the digest of a signature mechanism, or null. */
	public static DERObjectIdentifier Sign2DigOid(Mechanism signMech) {
		String dig = signMech.getSignType();
		String oid = dig == null ? null : DIGEST_OIDS.get(dig);
		return oid == null ? null : new DERObjectIdentifier(oid);
	}

	@Override
	public Mechanism clone() {
		Mechanism copy = new Mechanism(mechanismType);
		copy.param = param;
		copy.extParam = extParam;
		copy.pad = pad;
		copy.userId = userId == null ? null : userId.clone();
		copy.smSignWithZ = smSignWithZ;
		copy.verifyHash = verifyHash;
		copy.keyLength = keyLength;
		return copy;
	}

	/** Mechanisms are equal by their type; a String is compared with the type. */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Mechanism) {
			return mechanismType.equals(((Mechanism) obj).mechanismType);
		}
		if (obj instanceof String) {
			return mechanismType.equals(obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mechanismType.hashCode();
	}

	@Override
	public String toString() {
		return mechanismType;
	}
}
