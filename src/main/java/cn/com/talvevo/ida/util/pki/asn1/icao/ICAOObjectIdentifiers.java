package cn.com.talvevo.ida.util.pki.asn1.icao;

import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;

/**
 * Object identifiers of ICAO machine readable travel documents.
 */
public interface ICAOObjectIdentifiers {

	/** The document type list certificate extension */
	DERObjectIdentifier id_icao_documentTypeList = new DERObjectIdentifier("2.23.136.1.1.2");
}
