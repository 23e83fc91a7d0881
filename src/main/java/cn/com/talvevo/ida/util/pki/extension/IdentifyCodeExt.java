/*
 * Builds the identity-code extension in one of two modes: from an already parsed SET, re-encoded
 * unchanged, or from up to three strings placed in fixed slots 0, 1 and 2. In the string mode each
 * non-null slot becomes a PrintableString implicitly tagged with its slot number, and the tagged
 * items form a DER SET.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * X509证书中个人身份标识码（IdentifyCode）扩展项：居民身份证号[0]、军官证号[1]、护照号[2]，
 * 编码为以上各项（带上下文标签的 PrintableString）组成的 SET。
 */
public class IdentifyCodeExt extends AbstractStandardExtension {

	/** 证书中解析出的扩展值 */
	private ASN1Set identifyCodes = null;

	/** 居民身份证号、军官证号、护照号 */
	private final String[] codes = new String[3];

	/**
	 * 构造方法
	 * @param residenterCardNumber 居民身份证号
	 * @param militaryOfficerCardNumber 军官证号
	 * @param passportNumber 护照号
	 */
	public IdentifyCodeExt(final String residenterCardNumber,
			final String militaryOfficerCardNumber, final String passportNumber) {
		OID = X509Extensions.JIT_IdentifyCode.getId();
		critical = false;
		codes[0] = residenterCardNumber;
		codes[1] = militaryOfficerCardNumber;
		codes[2] = passportNumber;
	}

	/**
	 * 构造方法
	 * @param identifyCodes 证书中的扩展值
	 */
	public IdentifyCodeExt(final ASN1Set identifyCodes) {
		OID = X509Extensions.JIT_IdentifyCode.getId();
		critical = false;
		this.identifyCodes = identifyCodes;
	}

	/**
	 * 扩展项内容的编码方法
	 * @return byte[] 扩展值的DER编码
	 */
	public byte[] encode() throws PKIException {
		// Parsed mode wins; the SET constructor leaves all three codes null.
		if (identifyCodes != null) {
			return encodeValue(identifyCodes);
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] != null) {
				// The tag number equals the slot, so only a passport number gives a SET holding
				// the single element [2]; an empty string is non-null and is still included.
				v.add(new DERTaggedObject(false, i, new DERPrintableString(codes[i])));
			}
		}
		// All three codes null leaves nothing to encode, so 8183 is thrown.
		if (v.size() == 0) {
			throw new PKIException("8183",
					"The data field of the extended domain is empty");
		}
		return encodeValue(new DERSet(v));
	}
}
