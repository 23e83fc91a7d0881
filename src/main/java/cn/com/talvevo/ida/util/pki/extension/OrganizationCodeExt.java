package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.x509.JITOrganizationCode;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * 证书组织机构代码扩展项处理类
 *
 */
public class OrganizationCodeExt extends AbstractStandardExtension {

	/** 机构代码扩展项内容 */
	private String organizationcode = null;

	/**
	 * 构造方法
	 */
	public OrganizationCodeExt() {
		OID = X509Extensions.JIT_OrganizationCode.getId();
		critical = false;
	}

	/**
	 * 构造方法
	 * @param obj DER编码对象
	 */
	public OrganizationCodeExt(final DERPrintableString obj) {
		// Only the code string is taken here; this constructor does not assign OID or critical.
		organizationcode = obj.getString();
	}

	/**
	 * 构造方法
	 * @param value String 组织机构代码扩展项内容
	 */
	public OrganizationCodeExt(final String value) {
		OID = X509Extensions.JIT_OrganizationCode.getId();
		critical = false;
		organizationcode = value;
	}

	/**
	 * 设置自定义扩展项对象的具体内容
	 * @param value 具体内容
	 */
	public void SetOrganizationCode(final String value) {
		organizationcode = value;
	}

	/**
	 * 获取自定义扩展项对象的具体内容
	 * @return String 组织机构代码扩展项内容
	 */
	public String GetOrganizationCode() {
		return organizationcode;
	}
	/**
	 * 扩展项内容的编码方法
	 *@return byte[] ，本证书组织机构代码扩展项的编码内容
	 */
	public byte[] encode() throws PKIException {
		// A code must be set, through the String constructor or SetOrganizationCode, before
		// encoding; otherwise 8183 is thrown.
		if (organizationcode == null) {
			throw new PKIException("8183",
					"The data field of the extended domain is empty");
		}
		// The octet string wrapper is removed again, so the result is the DER encoding of the
		// JITOrganizationCode value.
		return new DEROctetString(new JITOrganizationCode(organizationcode)
				.getDERObject()).getOctets();

	}

	/**
	 * 获取组织机构代码扩展项的扩展项信息是否关键<br>
	 * 若是关键”，则表示该扩展对颁发者来说是必须存在的。若是非关键的，则表示该扩展对颁发者来说是可有可无的。
	 * @return boolean 扩展项信息是否关键
	 */
	public boolean getCritical() {
		return this.critical;

	}

	/**
	 * 获取组织机构代码扩展项的扩展项OID
	 * @return String 扩展项OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * 设置组织机构代码扩展项是否关键对象
	 *@param isCritical true 设置为关键的 ；false 非关键的
	 */
	public void setCritical(final boolean isCritical) {
		this.critical = isCritical;
	}

}
