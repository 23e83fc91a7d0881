/*
 * Constant OIDs for four SEC curves. secp256r1 uses the X9.62 prime256v1 arc rather than the SEC
 * arc 1.3.132.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.sec;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * Object identifiers of the SEC 2 named curves.
 */
public interface SECObjectIdentifiers {

	DERObjectIdentifier secp256k1 = new DERObjectIdentifier("1.3.132.0.10");

	DERObjectIdentifier secp256r1 = new DERObjectIdentifier("1.2.840.10045.3.1.7");

	DERObjectIdentifier secp384r1 = new DERObjectIdentifier("1.3.132.0.34");

	DERObjectIdentifier secp521r1 = new DERObjectIdentifier("1.3.132.0.35");
}
