/*
 * Holds a station code string and encodes it as a JITStationCode value under the JIT_StationCode
 * OID. Both constructors set the OID and make the extension non-critical. The value comes from the
 * constructor or SetStationCode and must be non-null when encode runs.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.JITStationCode;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * X509证书中站代码扩展项的操作对象。<br>
 * 本类一般为X509证书扩展处理类所使用，用户不需直接使用本类，即可进行StationCode扩展的增加、修改与删除。
 * 
 *
 */
public class StationCodeExt extends AbstractStandardExtension {

	/** 站代码扩展项内容 */
	private String stationcode = null;

	/**
	 * 构造方法
	 */
	public StationCodeExt() {
		OID = X509Extensions.JIT_StationCode.getId();
		critical = false;
	}

	/**
	 * 构造方法
	 * @param value String 站代码扩展项内容
	 */
	public StationCodeExt(final String value) {
		OID = X509Extensions.JIT_StationCode.getId();
		critical = false;
		this.stationcode = value;
	}

	/**
	 * 设置自定义扩展项对象的具体内容
	 * @param value 站代码扩展项的具体内容
	 */
	public void SetStationCode(final String value) {
		stationcode = value;
	}

	/**
	 *扩展项内容的编码方法
	 *@return byte[] ，本站代码扩展项的扩展项内容处编码内容
	 */
	public byte[] encode() throws PKIException {
		// Only null is rejected, with code "8183"; an empty string passes this check.
		if (this.stationcode == null) {
			throw new PKIException("8183",
					"The data field of the extended domain is empty");
		}
		// The result is the DER encoding of the JITStationCode built from the current string.
		return new DEROctetString(new JITStationCode(this.stationcode)
				.getDERObject()).getOctets();
	}

	/**
	 * 获取站代码扩展项的扩展项信息是否关键<br>
	 * 若是关键”，则表示该扩展对颁发者来说是必须存在的。若是非关键的，则表示该扩展对颁发者来说是可有可无的。
	 * @return boolean 扩展项信息是否关键 
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/**
	 * 获取站代码扩展项的OID
	 * @return String 扩展项OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * 设置扩展项是否关键
	 * @param isCritical boolean,true：关键；false：非关键
	 */
	public void setCritical(final boolean isCritical) {
		this.critical = isCritical;
	}

}
