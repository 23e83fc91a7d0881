package cn.com.talvevo.ida.util.pki.asn1Ext.x9;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * Object identifiers of ANSI X9.57 / X9.62 (DSA and EC public keys).
 */
public interface X9ObjectIdentifiers {

	DERObjectIdentifier id_dsa = new DERObjectIdentifier("1.2.840.10040.4.1");

	DERObjectIdentifier id_ecPublicKey = new DERObjectIdentifier("1.2.840.10045.2.1");
}
