/*
 * Wraps an ICAO DocumentTypeList SEQUENCE parsed from a certificate; its OID comes from the ICAO
 * identifier set rather than X509Extensions, and encode delegates to encodeValue.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.icao.ICAOObjectIdentifiers;

/**
 * X509证书中ICAO证件类型列表（DocumentTypeList）扩展项，由证书中解析出的扩展值构造，编码时输出该扩展值的DER编码。
 */
public class DocumentTypeListExt extends AbstractStandardExtension {

	/** 扩展值 */
	private final ASN1Sequence value;

	/**
	 * 构造方法
	 * @param value 证书中的扩展值
	 */
	public DocumentTypeListExt(final ASN1Sequence value) {
		OID = ICAOObjectIdentifiers.id_icao_documentTypeList.getId();
		// Set non-critical regardless of the source certificate.
		critical = false;
		this.value = value;
	}

	/**
	 * 扩展项内容的编码方法
	 * @return byte[] 扩展值的DER编码
	 */
	public byte[] encode() throws PKIException {
		return encodeValue(value);
	}
}
