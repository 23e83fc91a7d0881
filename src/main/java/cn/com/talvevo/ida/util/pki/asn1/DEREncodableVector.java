package cn.com.talvevo.ida.util.pki.asn1;

/**
 * An ordered list of encodables to build a SEQUENCE or SET from.
 */
public class DEREncodableVector {

	final org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();

	public void add(DEREncodable obj) {
		v.add(ASN1Encodable.bc(obj));
	}

	public int size() {
		return v.size();
	}
}
