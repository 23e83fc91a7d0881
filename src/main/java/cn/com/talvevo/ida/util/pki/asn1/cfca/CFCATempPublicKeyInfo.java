package cn.com.talvevo.ida.util.pki.asn1.cfca;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;

import org.bouncycastle.asn1.DEROctetString;

/**
 * The temporary public key of a CFCA certificate request (the key the encryption key pair is
 * returned under): an OCTET STRING of 136 bytes, the header 00 B4 00 00 00 01 00 00, then the SM2
 * point's X in the first 32 of 64 bytes and Y in the first 32 of the next 64.
 */
public class CFCATempPublicKeyInfo extends ASN1Encodable {

	private final byte[] keyData;

	public CFCATempPublicKeyInfo(byte[] keyData) {
		this.keyData = keyData.clone();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return new DEROctetString(keyData);
	}
}
