/*
 * Keeps a PrintableString value parsed from a certificate under the JIT_ICRegistrationNumber OID
 * and re-encodes it through the inherited encodeValue.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * X509证书中企业工商注册号扩展项，由证书中解析出的扩展值构造，编码时输出该扩展值的DER编码。
 */
public class ICRegistrationNumberExt extends AbstractStandardExtension {

	/** 扩展值 */
	private final DERPrintableString value;

	/**
	 * 构造方法
	 * @param value 证书中的扩展值
	 */
	public ICRegistrationNumberExt(final DERPrintableString value) {
		OID = X509Extensions.JIT_ICRegistrationNumber.getId();
		// Criticality is fixed at false, and the value is kept as the given reference.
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
