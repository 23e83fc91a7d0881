/*
 * Constant OIDs for the Brainpool P-256 and P-384 r1 curves, under the TeleTrusT arc
 * 1.3.36.3.3.2.8.1.1.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext.teletrust;

import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;

/**
 * Object identifiers of the TeleTrusT Brainpool curves.
 */
public interface TeleTrusTObjectIdentifiers {

	DERObjectIdentifier brainpoolP256r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.7");

	DERObjectIdentifier brainpoolP384r1 = new DERObjectIdentifier("1.3.36.3.3.2.8.1.1.11");
}
