package cn.com.talvevo.ida.util.pki.asn1.ed;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the Edwards and Montgomery curve algorithms (RFC 8410).
 */
public interface EDObjectIdentifiers {

	DERObjectIdentifier id_X25519 = new DERObjectIdentifier("1.3.101.110");

	DERObjectIdentifier id_X448 = new DERObjectIdentifier("1.3.101.111");

	DERObjectIdentifier id_Ed25519 = new DERObjectIdentifier("1.3.101.112");

	DERObjectIdentifier id_Ed448 = new DERObjectIdentifier("1.3.101.113");
}
