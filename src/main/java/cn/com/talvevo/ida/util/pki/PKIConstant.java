/*
 * A two-way lookup between signature mechanism names and their algorithm OIDs, driven by a single
 * table. The OID-to-mechanism direction also accepts an older OIW SHA-1 with RSA OID. The
 * name-to-identifier direction matches names case-insensitively and adds an explicit NULL
 * parameter only for the RSA rows.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

/**
 * 签名算法表：签名算法OID与签名机制名称之间的对应。
 */
public class PKIConstant {

	/** {签名机制名称, OID, 是否带 NULL 参数} */
	private static final String[][] SIGN_ALGS = {
			{"MD2withRSAEncryption", "1.2.840.113549.1.1.2", "1"},
			{"MD5withRSAEncryption", "1.2.840.113549.1.1.4", "1"},
			{"SHA1withRSAEncryption", "1.2.840.113549.1.1.5", "1"},
			{"SHA224withRSAEncryption", "1.2.840.113549.1.1.14", "1"},
			{"SHA256withRSAEncryption", "1.2.840.113549.1.1.11", "1"},
			{"SHA384withRSAEncryption", "1.2.840.113549.1.1.12", "1"},
			{"SHA512withRSAEncryption", "1.2.840.113549.1.1.13", "1"},
			{"SHA1withDSA", "1.2.840.10040.4.3", "0"},
			{"SHA1withECDSA", "1.2.840.10045.4.1", "0"},
			{"SHA224withECDSA", "1.2.840.10045.4.3.1", "0"},
			{"SHA256withECDSA", "1.2.840.10045.4.3.2", "0"},
			{"SHA384withECDSA", "1.2.840.10045.4.3.3", "0"},
			{"SHA512withECDSA", "1.2.840.10045.4.3.4", "0"},
			{"SM3withSM2Encryption", "1.2.156.10197.1.501", "0"},
	};

	/** 旧的 sha1WithRSA OID（OIW） */
	private static final String SHA1_RSA_V1 = "1.3.14.3.2.29";

	/**
	 * @param algId 签名算法标识
	 * @return 对应的签名机制，不支持的算法返回 null
	 */
	public static Mechanism getMechanismByDERObjectIdentifier(AlgorithmIdentifier algId) {
		String oid = algId.getObjectId().getId();
		// Only this direction knows the old OID. getSignAlgorithmIdentifier always emits the table
		// OID, so a key read with the old OID is written back with 1.2.840.113549.1.1.5.
		if (SHA1_RSA_V1.equals(oid)) {
			return new Mechanism("SHA1withRSAEncryption");
		}
		for (String[] alg : SIGN_ALGS) {
			if (alg[1].equals(oid)) {
				return new Mechanism(alg[0]);
			}
		}
		return null;
	}

	/**
	 * @param signatureAlgorithm 签名机制名称，如 SHA1withRSAEncryption、SM3withSM2Encryption
	 * @return 签名算法标识，RSA 类带 NULL 参数；不支持的算法返回 null
	 */
	public static AlgorithmIdentifier getSignAlgorithmIdentifier(String signatureAlgorithm) {
		for (String[] alg : SIGN_ALGS) {
			// The match ignores case, so "sm3withsm2encryption" finds the SM2 row; the first
			// matching row is used.
			if (alg[0].equalsIgnoreCase(signatureAlgorithm)) {
				DERObjectIdentifier oid = new DERObjectIdentifier(alg[1]);
				if ("1".equals(alg[2])) {
					return new AlgorithmIdentifier(oid, new DERNull());
				}
				return new AlgorithmIdentifier(oid);
			}
		}
		return null;
	}
}
