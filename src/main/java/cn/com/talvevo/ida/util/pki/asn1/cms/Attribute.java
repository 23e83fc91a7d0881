/*
 * A CMS attribute pairing a type identifier with a SET of values, such as messageDigest from
 * CMSAttributes; toBC rebuilds the two-element SEQUENCE from the held fields each time it is
 * called, so encoding and equality always reflect them.
 */
package cn.com.talvevo.ida.util.pki.asn1.cms;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

import org.bouncycastle.asn1.DLSequence;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue }
 */
public class Attribute extends ASN1Encodable {

	private final DERObjectIdentifier attrType;

	private final ASN1Set attrValues;

	public Attribute(DERObjectIdentifier attrType, ASN1Set attrValues) {
		this.attrType = attrType;
		this.attrValues = attrValues;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return new DLSequence(new org.bouncycastle.asn1.ASN1Encodable[] { bc(attrType), bc(attrValues) });
	}
}
