package cn.com.talvevo.ida.util.pki.asn1;

/**
 * An ordered list of encodables to build a SEQUENCE or SET from.
 */
public class ASN1EncodableVector extends DEREncodableVector {
}
