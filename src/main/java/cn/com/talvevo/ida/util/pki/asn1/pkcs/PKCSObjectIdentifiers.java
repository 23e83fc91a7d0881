/*
 * Shared identifier constants, each a ready DERObjectIdentifier node usable by any class that
 * implements or refers to the interface; as interface fields they are public, static and final,
 * created once when the interface is initialized.
 */
package cn.com.talvevo.ida.util.pki.asn1.pkcs;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * Object identifiers of PKCS#1, #7 and #9, and of the Chinese SM algorithms and the GM/T 0010
 * PKCS#7 content types.
 */
public interface PKCSObjectIdentifiers {

	/**
	 * Signature identifiers under the PKCS#1 arc 1.2.840.113549.1.1 follow; sha224 has the highest
	 * last arc, 14, after sha512's 13.
	 */
	DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");

	DERObjectIdentifier md2WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.2");

	DERObjectIdentifier md5WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.4");

	DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");

	DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");

	DERObjectIdentifier sha384WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.12");

	DERObjectIdentifier sha512WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.13");

	DERObjectIdentifier sha224WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.14");

	/** sha1WithRSA of OIW (1.3.14.3.2.29) */
	DERObjectIdentifier sha1WithRSAEncryption_v1 = new DERObjectIdentifier("1.3.14.3.2.29");

	/** ecdsa-with-SHA1 */
	DERObjectIdentifier sha1WithECEncryption = new DERObjectIdentifier("1.2.840.10045.4.1");

	/** dsa-with-sha1 */
	DERObjectIdentifier sha1WithDSA = new DERObjectIdentifier("1.2.840.10040.4.3");

	/**
	 * PKCS#7 content types for plain and signed data, under arc 1.2.840.113549.1.7.
	 */
	DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");

	DERObjectIdentifier signedData = new DERObjectIdentifier("1.2.840.113549.1.7.2");

	/**
	 * PKCS#9 attribute types under 1.2.840.113549.1.9, the arc that also holds the challenge
	 * password and messageDigest identifiers used elsewhere in this library.
	 */
	DERObjectIdentifier pkcs9_at_contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");

	DERObjectIdentifier pkcs9_at_signingTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");

	DERObjectIdentifier pkcs9_at_counterSignature = new DERObjectIdentifier("1.2.840.113549.1.9.6");

	DERObjectIdentifier pkcs_9_at_extensionRequest = new DERObjectIdentifier("1.2.840.113549.1.9.14");

	DERObjectIdentifier pkcs_9_at_smimeCapabilities = new DERObjectIdentifier("1.2.840.113549.1.9.15");

	/** SM1 block cipher */
	DERObjectIdentifier gm_SM1 = new DERObjectIdentifier("1.2.156.10197.1.102");

	/** SM4 block cipher */
	DERObjectIdentifier gm_SM4 = new DERObjectIdentifier("1.2.156.10197.1.104");

	/** SM2-1 digital signature */
	DERObjectIdentifier SM2_SIGN = new DERObjectIdentifier("1.2.156.10197.1.301.1");

	/** SM3 hash */
	DERObjectIdentifier SM3 = new DERObjectIdentifier("1.2.156.10197.1.401");

	/** SM3 with SM2 signature */
	DERObjectIdentifier sm2_with_sm3 = new DERObjectIdentifier("1.2.156.10197.1.501");

	/**
	 * GM/T 0010 PKCS#7 content types under 1.2.156.10197.6.1.4.2; their last arcs 1 to 4 line up
	 * with the PKCS#7 content types data, signedData, envelopedData and signedAndEnvelopedData.
	 */
	DERObjectIdentifier gm_PKCS7_data = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.1");

	DERObjectIdentifier gm_PKCS7_signedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.2");

	DERObjectIdentifier gm_PKCS7_envelopedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.3");

	DERObjectIdentifier gm_PKCS7_signedAndEnvelopedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.4");
}
