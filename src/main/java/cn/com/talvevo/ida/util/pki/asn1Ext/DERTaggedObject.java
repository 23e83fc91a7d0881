/*
 * The concrete node that wrapBC creates for every parsed tagged value.
 */
package cn.com.talvevo.ida.util.pki.asn1Ext;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * A parsed context-tagged value.
 */
public class DERTaggedObject extends ASN1TaggedObject {

	DERTaggedObject(ASN1Primitive p) {
		super(p);
	}
}
