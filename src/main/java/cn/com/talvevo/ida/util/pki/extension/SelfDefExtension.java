/*
 * Handles a custom certificate extension whose OID, text value and ASN.1 type name are all
 * supplied by the caller. encode reads the type name from encoding, set through setEncoding, and
 * converts extensionValue into that ASN.1 type. The DERObject constructor goes the other way: it
 * fills extensionValue, extensionBytes and encType, but it does not set encoding, so setEncoding
 * must be called before such an instance can be encoded. The recognised names are "Boolean", "IA5
 * String", "Integer", "Printable String", "User Defined" and "UTF-8 String".
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.DERBoolean;
import cn.com.talvevo.ida.util.pki.asn1.DERIA5String;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;

/**
 * X509证书中自定义扩展项处理对象，本类一般为X509证书扩展处理类所使用，用户不需直接使用本类， 即可进行SelfDefExtension扩展的增加、修改与删除。
 * 
 *
 */
public class SelfDefExtension extends AbstractSelfDefExtension {

	/**
	 * 构造方法
	 */
	public SelfDefExtension() {
		// OID, encoding and value remain null until their setters are called.
		critical = false;
	}

	/**
	 * 构造方法
	 * @param obj DER编码对象
	 * @param type 扩展类
	 */
	public SelfDefExtension(final DERObject obj, final String type) {

		// A null type leaves the value null and encType unset.
		if (type == null) {
			extensionValue = null;
			return;
		}

		// The type must match one of the six names exactly, and obj is cast to the matching class;
		// a mismatch throws ClassCastException.
		if (type.equals("Boolean")) {

			// Boolean input leaves extensionBytes null; only the text "true" or "false" is kept.
			if (((DERBoolean) obj).isTrue()) {
				extensionValue = "true";
			} else {
				extensionValue = "false";
			}
		} else if (type.equals("IA5 String")) {

			extensionValue = ((DERIA5String) obj).getString();
			extensionBytes = ((DERIA5String) obj).getOctets();

		} else if (type.equals("Integer")) {

			// longValue keeps only the low 64 bits of a larger integer, while toByteArray keeps
			// the full two's-complement bytes.
			extensionValue = String.valueOf(((DERInteger) obj).getValue()
					.longValue());
			extensionBytes = ((DERInteger) obj).getValue().toByteArray();

		} else if (type.equals("Printable String")) {

			extensionValue = ((DERPrintableString) obj).getString();
			extensionBytes = ((DERPrintableString) obj).getOctets();

		} else if (type.equals("User Defined")) {

			// The raw octets are turned into text with the platform default charset.
			extensionValue = new String(((DEROctetString) obj).getOctets());
			extensionBytes = ((DEROctetString) obj).getOctets();

		} else if (type.equals("UTF-8 String")) {

			extensionValue = ((DERUTF8String) obj).getString();
			// These bytes are the string re-encoded with the platform default charset, not the
			// original DER content.
			extensionBytes = ((DERUTF8String) obj).getString().getBytes();
		} else {
			// An unrecognised type name leaves the value null and returns before encType is set.
			extensionValue = null;
			return;
		}

		// encType is set only when one of the six names matched.
		encType = type;
	}

	/** 编码类型 */
	private String encoding = null;

	/** 编码内容 */
	private String extensionValue = null;

	/** 编码类型 */
	private String encType = null;

	/**字节数组 */
	private byte[] extensionBytes = null;

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #setEncoding(java.lang.String)
	 */
	public void setEncoding(final String encoding) throws PKIException {

		// A null or empty name is rejected with code "8189"; any other non-empty name is accepted
		// here and only checked in encode.
		if (encoding == null || encoding.equals("")) {
			throw new PKIException("8189",
					"method passed in parameter is empty");
		}
		this.encoding = encoding;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #getEncoding()
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #setOID(java.lang.String)
	 */
	public void setOID(final String OID) throws PKIException {
		// Same non-empty rule and code "8189" as setEncoding.
		if (OID == null || OID.equals("")) {
			throw new PKIException("8189",
					"method passed in parameter is empty");
		}
		this.OID = OID;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #getOID()
	 */
	public String getOID() {

		return this.OID;
	}

	/* 
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #setCritical(boolean)
	 */
	public void setCritical(final boolean isCritical) {
		critical = isCritical;
	}

	/* 
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #getCritical()
	 */
	public boolean getCritical() {
		return critical;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #setExtensionValue(java.lang.String)
	 */
	public void setExtensionValue(final String content) throws PKIException {
		// An empty value is rejected with the same code; the content is checked against the
		// encoding type only in encode.
		if (content == null || content.equals("")) {
			throw new PKIException("8189",
					"method passed in parameter is empty");
		}
		this.extensionValue = content;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #getExtensionValue()
	 */
	public String getExtensionValue() {

		return this.extensionValue;
	}

	/*
	 *(non-Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.SelfDefExtension
	 * #encode()
	 */
	public byte[] encode() throws PKIException {
		// The branch is chosen by encoding, not by encType from the parsing constructor; a null
		// encoding gives code "8180".
		if (this.encoding == null) {
			throw new PKIException("8180",
					"Custom extension field encoding type is empty");
		} else if (this.encoding.equals("Boolean")) {
			// Boolean.valueOf is true only for "true" in any letter case; any other text, and
			// null, encodes as false.
			DERBoolean derBoolean = new DERBoolean(Boolean.valueOf(
					this.extensionValue).booleanValue());
			DEROctetString octetValue = new DEROctetString(derBoolean
					.getDERObject());
			return octetValue.getOctets();
		} else if (this.encoding.equals("IA5 String")) {
			DERIA5String ia5String = new DERIA5String(this.extensionValue);
			DEROctetString octetValue = new DEROctetString(ia5String
					.getDERObject());
			return octetValue.getOctets();
		} else if (this.encoding.equals("Integer")) {
			// The value must be a decimal integer string, such as "42"; anything else makes the
			// BigInteger constructor throw NumberFormatException.
			DERInteger derInteger = new DERInteger(new java.math.BigInteger(
					this.extensionValue));
			DEROctetString octetValue = new DEROctetString(derInteger
					.getDERObject());
			return octetValue.getOctets();
		} else if (this.encoding.equals("Printable String")) {
			DERPrintableString derPrintString = new DERPrintableString(
					this.extensionValue);
			DEROctetString octetValue = new DEROctetString(derPrintString
					.getDERObject());
			return octetValue.getOctets();
		} else if (this.encoding.equals("User Defined")) {
			// The value's default-charset bytes are returned as they are, without any ASN.1 type
			// around them.
			DEROctetString octetValue = new DEROctetString(this.extensionValue
					.getBytes());
			return octetValue.getOctets();
		} else if (this.encoding.equals("UTF-8 String")) {
			DERUTF8String derUTF8String = new DERUTF8String(
					this.extensionValue);
			DEROctetString octetValue = new DEROctetString(derUTF8String
					.getDERObject());
			return octetValue.getOctets();
		} else {
			// An encoding name outside the six recognised ones gives code "8181".
			throw new PKIException(
					"8181",
					"Custom extension field encoding type not supported");
		}
	}

	/**
	 * 得到扩展编码类型
	 * @return encType
	 */
	public String getEncType() {
		return encType;
	}

	/**
	 * 获得字节数组
	 * @return byte[]
	 */
	public byte[] getExtensionBytes() {
		return extensionBytes;
	}

}
