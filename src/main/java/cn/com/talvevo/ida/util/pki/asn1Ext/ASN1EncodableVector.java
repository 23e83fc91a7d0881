package cn.com.talvevo.ida.util.pki.asn1Ext;

/**
 * An ordered list of objects to build a SEQUENCE from.
 */
public class ASN1EncodableVector {

	final org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();

	public void add(ASN1Encodable obj) {
		v.add(ASN1Encodable.bc(obj));
	}
}
