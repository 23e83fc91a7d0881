package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;

import org.bouncycastle.asn1.DERPrintableString;

/**
 * Value of the station code (JIT_StationCode) certificate extension: a PrintableString.
 */
public class JITStationCode extends ASN1Encodable {

	private final String code;

	public JITStationCode(String code) {
		this.code = code;
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return new DERPrintableString(code);
	}
}
