/*
 * Base for standard extensions: holds the OID and critical flag that subclasses set in their
 * constructors, exposes both, and lets subclasses DER-encode their value through encodeValue and
 * Parser.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;

/**
 * 标准扩展项的基类：保存扩展项OID与是否关键。
 */
public abstract class AbstractStandardExtension implements Extension {

	/** 扩展项OID */
	protected String OID;

	/** 是否关键 */
	protected boolean critical;

	public String getOID() {
		return this.OID;
	}

	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * 设置扩展项是否关键
	 * @param isCritical true 关键；false 非关键
	 */
	public void setCritical(final boolean isCritical) {
		this.critical = isCritical;
	}

	/**
	 * 扩展值的DER编码；未设置扩展值时抛出 8183。
	 */
	protected static byte[] encodeValue(final DEREncodable value) throws PKIException {
		// A null value fails with code 8183 rather than producing an empty encoding.
		if (value == null) {
			throw new PKIException("8183",
					"The data field of the extended domain is empty");
		}
		return Parser.writeDERObj2Bytes(value);
	}
}
