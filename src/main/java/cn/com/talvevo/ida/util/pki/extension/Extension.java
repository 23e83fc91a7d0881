package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;

/**
 * 证书/CRL扩展项接口：扩展项的OID、是否关键以及扩展值（extnValue 内容）的DER编码。
 */
public interface Extension {

	/**
	 * 扩展项内容的编码方法
	 * @return byte[] 扩展值的DER编码
	 * @throws PKIException 扩展值为空或编码失败
	 */
	byte[] encode() throws PKIException;

	/**
	 * @return String 扩展项OID
	 */
	String getOID();

	/**
	 * @return boolean 扩展项是否关键
	 */
	boolean getCritical();
}
