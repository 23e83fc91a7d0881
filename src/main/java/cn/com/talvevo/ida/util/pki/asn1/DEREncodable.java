package cn.com.talvevo.ida.util.pki.asn1;

/**
 * An ASN.1 value or structure that can give its ASN.1 object form.
 */
public interface DEREncodable {

	DERObject getDERObject();
}
