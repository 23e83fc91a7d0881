package cn.com.talvevo.ida.util.pki.asn1.cms;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * Object identifiers of CMS signed attributes.
 */
public interface CMSAttributes {

	DERObjectIdentifier messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");
}
