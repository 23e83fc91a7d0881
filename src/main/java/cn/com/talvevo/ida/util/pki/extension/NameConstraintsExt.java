/*
 * Builds and reads the X.509 name constraints extension, which holds a permitted list and an
 * excluded list of general subtrees. When built from an ASN1Sequence, the permitted list (tag 0)
 * goes into seqPermitted and the excluded list (tag 1) into seqExcluded, and each element is also
 * copied into the Permitted or Excluded vector. All index-based getters read only seqPermitted and
 * seqExcluded. addPermitted and addExcluded append only to the vectors, where GenDerObject turns a
 * type code and a string into a GeneralSubtree. encode places each non-empty vector under its tag
 * inside a NameConstraints value and returns the DER bytes.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1SequenceExt;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.DERIA5String;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralName;
import cn.com.talvevo.ida.util.pki.asn1.x509.GeneralSubtree;
import cn.com.talvevo.ida.util.pki.asn1.x509.NameConstraints;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;

import java.math.BigInteger;

public class NameConstraintsExt extends AbstractStandardExtension {

	/** RFC822 类型*/
	public static final short RFC822NAME = 1;

	/** DNS NAME 类型*/
	public static final short DNSNAME = 2;

	/** X400 地址类型*/
	public static final short X400ADDRESS = 3;

	/** DirectoryName类型*/
	public static final short DIRECTORYNAME = 4;

	/** 资源名称类型*/
	public static final short UNIFORMRESOURCEIDENTIFIER = 6;

	/** IP 地址类型*/
	public static final short IPADDRESS = 7;

	/** 保存通用名称树白名单*/
	private DEREncodableVector Permitted = new DEREncodableVector();

	/** 保存通用名称树黑名单*/
	private DEREncodableVector Excluded = new DEREncodableVector();

	/** 解析后的白名单*/
	private ASN1Sequence seqPermitted = null;

	/** 解析后的黑名单*/
	private ASN1Sequence seqExcluded = null;

	/**
	 *  构造方法
	 */
	public NameConstraintsExt() {
		// The no-argument form starts with both lists empty, so at least one add call is needed
		// before encode succeeds.
		OID = X509Extensions.NameConstraints.getId();
		critical = false;
	}

	/**
	 * 从ASN1Sequence初始化本实例。
	 * 
	 * @param seq ASN1Sequence对象
	 */
	public NameConstraintsExt(ASN1Sequence seq) {
		// critical is not assigned on this path, so it keeps whatever value the base class gives
		// it.
		OID = X509Extensions.NameConstraints.getId();
		int i = 0;

		DERTaggedObject tempDERTaggedObject = null;
		for (i = 0; i < seq.size(); i++) {
			// Every element must be a tagged object; any other element type makes this cast throw
			// ClassCastException.
			tempDERTaggedObject = (DERTaggedObject) seq.getObjectAt(i)
					.getDERObject();
			// Tag 0 is the permitted subtrees and tag 1 the excluded subtrees; other tags are
			// skipped, and a repeated tag keeps the last one seen.
			switch (tempDERTaggedObject.getTagNo()) {
			case 0:
				this.seqPermitted = (ASN1Sequence) tempDERTaggedObject
						.getObject();
				break;
			case 1:
				this.seqExcluded = (ASN1Sequence) tempDERTaggedObject
						.getObject();
				break;
			default:
				break;
			}
		}

		// Copying the parsed entries into the vectors lets encode() reproduce them, together with
		// anything added afterwards.
		if (this.seqPermitted != null) {
			for (i = 0; i < this.seqPermitted.size(); i++) {
				this.Permitted.add(this.seqPermitted.getObjectAt(i));
			}
		}

		if (this.seqExcluded != null) {
			for (i = 0; i < this.seqExcluded.size(); i++) {
				this.Excluded.add(this.seqExcluded.getObjectAt(i));
			}
		}
	}

	/**
	 *  返回白名单的大小
	 *  @return int 白名单的大小
	 */
	public int getPermittedCount() {
		// The count comes from the parsed sequence, not from Permitted, so an instance filled only
		// through addPermitted reports 0 here.
		if (this.seqPermitted == null) {
			return 0;
		}
		return this.seqPermitted.size();
	}

	/**
	 *  返回黑名单的大小
	 *  @return int 黑名单的大小
	 */
	public int getExcludedCount() {
		if (this.seqExcluded == null) {
			return 0;
		}
		return this.seqExcluded.size();
	}

	/**
	 *  返回指定位置的白名单传值方式类型
	 *  @return int 白名单传值方式类型.0:配发方不允许颁发子证书的项。
	 *  								1:RFC822 Name项。
	 *  								2:DNS Name项.
	 *                                  3:X400 地址项。
	 *                                  4:Directory Name项.
	 *                                  5:EDI Party Name项。
	 *                                  6:Uniform Resource Identifier项。
	 *                                  7:IP address项.
	 *                                  8:Registered Id项
	 */
	public int getPermittedForBaseType(final int index) {
		// Valid indexes run from 0 to getPermittedCount()-1. The 0 returned when there is no
		// permitted list is the same number as the otherName tag.
		if (this.seqPermitted == null) {
			return 0;
		}
		GeneralSubtree temp = null;
		GeneralName tempGeneralName = null;

		// Each call wraps the element in a new GeneralSubtree; nothing is cached between calls.
		temp = new GeneralSubtree((ASN1Sequence) this.seqPermitted
				.getObjectAt(index));
		tempGeneralName = temp.getBase();
		// The tag is the GeneralName choice, so it matches the type constants above, e.g. 2 for a
		// DNS name and 7 for an IP address.
		return tempGeneralName.getTagNo();

	}

	/**
	 * 返回指定序号的白名单内的取值
	 * @param index 指定的序号
	 * @return String 白名单内的取值，具体格式同addPermitted方法中value的描述
	 */
	public String getPermittedForBase(final int index) {
		if (this.seqPermitted == null) {
			return null;
		}
		GeneralSubtree temp = null;
		GeneralName tempGeneralName = null;

		temp = new GeneralSubtree((ASN1Sequence) this.seqPermitted
				.getObjectAt(index));
		tempGeneralName = temp.getBase();

		return GeneralNameToString(tempGeneralName);
	}

	/**
	 * 返回指定序号的白名单内的最小值
	 * @param index 指定的序号
	 * @return int 白名单内的最小值
	 */
	public int getPermittedForMinmum(final int index) {
		if (this.seqPermitted == null) {
			return 0;
		}

		GeneralSubtree temp = null;
		BigInteger innerValue = null;
		temp = new GeneralSubtree((ASN1Sequence) this.seqPermitted
				.getObjectAt(index));
		innerValue = temp.getMinimum();
		// intValue keeps only the low 32 bits, so a minimum beyond the int range comes back
		// altered.
		return innerValue.intValue();
	}

	/**
	 * 返回指定序号的白名单内的最大值
	 * @param index 指定的序号
	 * @return int 白名单内的最大值；若无最大值，则返回-1。
	 */
	public int getPermittedForMaxmum(final int index) {
		// 0 here means there is no permitted list at all, while -1 below means the entry exists
		// but has no maximum.
		if (this.seqPermitted == null) {
			return 0;
		}

		GeneralSubtree temp = null;
		BigInteger innerValue = null;
		temp = new GeneralSubtree((ASN1Sequence) this.seqPermitted
				.getObjectAt(index));
		innerValue = temp.getMaximum();
		// A subtree without a maximum field yields null from getMaximum, which is reported as -1.
		if (innerValue == null) {
			return -1;
		}
		return innerValue.intValue();

	}

	/**
	 *  返回指定位置的黑名单传值方式类型
	 *  @return int  黑名单传值方式类型.0:配发方不允许颁发子证书的项。
	 *  							      1:RFC822 Name项。
	 *                                2:DNS Name项.
	 *                                3:X400 地址项。
	 *                                4:Directory Name项.
	 *                                5:EDI Party Name项。
	 *                                6:Uniform Resource Identifier项。
	 *                                7:IP address项.
	 *                                8:Registered Id项
	 */
	public int getExcludedForBaseType(final int index) {
		// Mirrors getPermittedForBaseType but reads the excluded list, and returns 0 when that
		// list is absent.
		if (this.seqExcluded == null) {
			return 0;
		}
		GeneralSubtree temp = null;
		GeneralName tempGeneralName = null;

		temp = new GeneralSubtree((ASN1Sequence) this.seqExcluded
				.getObjectAt(index));
		tempGeneralName = temp.getBase();
		return tempGeneralName.getTagNo();

	}

	/**
	 * 返回指定序号的黑名单内的取值
	 * @param one 指定的序号
	 * @return String  黑名单内的取值，其格式同addExcluded方法中value的格式描述
	 */
	public String getExcludedForBase(final int one) {
		if (this.seqExcluded == null) {
			return null;
		}
		GeneralSubtree temp = null;
		GeneralName tempGeneralName = null;

		temp = new GeneralSubtree((ASN1Sequence) this.seqExcluded
				.getObjectAt(one));
		tempGeneralName = temp.getBase();
		return GeneralNameToString(tempGeneralName);
	}

	/**
	 * 返回指定序号的黑名单内的最小值
	 * @param one 指定的序号
	 * @return int 黑名单内的最小值
	 */
	public int getExcludedForMinmum(final int one) {
		if (this.seqExcluded == null) {
			return 0;
		}
		GeneralSubtree temp = null;
		BigInteger innerValue = null;
		temp = new GeneralSubtree((ASN1Sequence) this.seqExcluded
				.getObjectAt(one));
		innerValue = temp.getMinimum();
		return innerValue.intValue();
	}

	/**
	 * 返回指定序号的黑名单内的最大值
	 * @param one 指定的序号
	 * @return int 黑名单内的最大值；若无最大值，则返回-1。
	 */
	public int getExcludedForMaxmum(final int one) {
		if (this.seqExcluded == null) {
			return 0;
		}
		GeneralSubtree temp = null;
		BigInteger innerValue = null;
		temp = new GeneralSubtree((ASN1Sequence) this.seqExcluded
				.getObjectAt(one));
		innerValue = temp.getMaximum();
		if (innerValue == null) {
			return -1;
		}

		return innerValue.intValue();
	}

	/**
	 * Turns a GeneralName into text by its tag. Tags 1, 2 and 6 return the IA5 string as is, 4
	 * returns the directory name's string form, 7 returns dotted bytes and 8 returns the OID's
	 * dotted id. Tags 0, 3, 5 and any other tag return null.
	 */
	private String GeneralNameToString(final GeneralName tempGeneralName) {
		String retString = null;
		switch (tempGeneralName.getTagNo()) {
		case 0:
			break;
		case 1:
			retString = ((DERIA5String) tempGeneralName.getName()).getString();
			break;
		case 2:
			retString = ((DERIA5String) tempGeneralName.getName()).getString();
			break;
		case 3:
			break;
		case 4:
			retString = X509Name.getInstance(tempGeneralName.getName())
					.toString();
			break;
		case 5:
			break;
		case 6:
			retString = ((DERIA5String) tempGeneralName.getName()).getString();
			break;
		case 7: {
			StringBuffer tempSB = new StringBuffer();
			byte[] tempByte = ((DEROctetString) tempGeneralName.getName())
					.getOctets();
			int tempInt = 0;
			// The first four octets are always read as the address, so an IP entry needs at least
			// four bytes.
			for (int i = 0; i < 4; i++) {
				tempInt = tempByte[i];
				// Java bytes are signed, so 203 is stored as -53, and adding 256 restores 203.
				if (tempInt < 0) {
					tempInt += 256;
				}
				tempSB.append(String.valueOf(tempInt));
				if (i < 3) {
					tempSB.append(".");
				}

			}
			// Octets after the fourth are printed after a slash, so an 8-byte address-plus-mask
			// entry reads as address/mask.
			if (tempByte.length > 4) {
				tempSB.append("/");
				for (int i = 4; i < tempByte.length; i++) {
					tempInt = tempByte[i];
					if (tempInt < 0) {
						tempInt += 256;
					}
					tempSB.append(String.valueOf(tempInt));
					if (i < tempByte.length - 1) {
						tempSB.append(".");
					}
				}

			}
			retString = tempSB.toString();

		}
			break;
		case 8:
			retString = ((DERObjectIdentifier) tempGeneralName.getName())
					.getId();
			break;
		default:
			break;
		}
		return retString;
	}

	/**
	 * 添加一个白名单项
	 * @param valueType 名字类型<br>
	 * 1: RFC 822 Name<br>
	 * 2: DNS Name<br>
	 * 4: Directory Name<br>
	 * 6: Uniform Resource Identifier（只对主机进行限制）<br>
	 * 7: IP address(包括IP地址范围) <br>
	 * @param value 具体的值，如果是RFC 822名字，则其格式为xxx@xxxx.xxx.xxx.xxx；如果是DNS名字，
	 *              则其格式为www.xxx.com；如果是目录名，则格式为key1=value1,key2=value2,…,keyn=valuen，比如
	 *              CN=user,OU=unit,O=org,C=cn；如果是Uniform Resource Identifier，
	 *              则其格式为www.xxx.com；如果是IP address(包括IP地址范围)，则其格式为
	 *                xxx.xxx.xxx.xxx/yyy.yyy.yyy.yyy，其中xxx.xxx.xxx.xxx为起始IP，而yyy.yyy.yyy.yyy
	 *                则为要限制的IP范围，比如203.0.113.0/255.255.255.0
	 * @param max 要限制的名字范围最大值（只对类型为4时有效）, null为无最大值
	 * @param min 要限制的名字范围最小值（只对类型为4时有效）, null为无最小值
	 * @throws PKIException 名字类型不支持时抛出
	 */
	public void addPermitted(final short valueType, final String value,
			final Integer max, final Integer min) throws PKIException {
		// Only the vector grows; seqPermitted is untouched, so getPermittedCount and the other
		// getters do not see this entry.
		this.Permitted.add(GenDerObject(valueType, value, max, min));
	}

	/**
	 * 添加一个黑名单项
	 * @param valueType 名字类型<br>
	 * 1: RFC 822 Name<br>
	 * 2: DNS Name<br>
	 * 4: Directory Name<br>
	 * 6: Uniform Resource Identifier（只对主机进行限制）<br>
	 * 7: IP address(包括IP地址范围) <br>
	 * @param value 具体的值，如果是RFC 822名字，则其格式为xxx@xxxx.xxx.xxx.xxx；如果是DNS名字，
	 *              则其格式为www.xxx.com；如果是目录名，则格式为key1=value1,key2=value2,…,keyn=valuen，比如
	 *              CN=user,OU=unit,O=org,C=cn；如果是Uniform Resource Identifier，
	 *              则其格式为www.xxx.com；如果是IP address(包括IP地址范围)，则其格式为
	 *                xxx.xxx.xxx.xxx/yyy.yyy.yyy.yyy，其中xxx.xxx.xxx.xxx为起始IP，而yyy.yyy.yyy.yyy
	 *                则为要限制的IP范围，比如203.0.113.0/255.255.255.0
	 * @param max 要限制的名字范围最大值（只对类型为4时有效）, null为无最大值
	 * @param min 要限制的名字范围最小值（只对类型为4时有效）, null为无最小值 
	 * @throws PKIException 名字类型不支持时抛出
	 */
	public void addExcluded(final short valueType, final String value,
			final Integer max, final Integer min) throws PKIException {
		this.Excluded.add(GenDerObject(valueType, value, max, min));
	}

	/**
	 * 编码操作
	 * @return 经过编码的本扩展项的DER编码内容
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		// At least one list must be non-empty. If both are empty, encode throws 8183; an empty
		// list is left out.
		if (this.Permitted.size() <= 0 && this.Excluded.size() <= 0) {
			// The PKIException carries code "8183".
			throw new PKIException("8183",
					"The data field of the extended domain is empty");
		}
		ASN1SequenceExt NameConstraints = new ASN1SequenceExt();
		// Both tagged lists are built with implicit tagging (false) and tags 0 and 1, but only the
		// non-empty ones are added below, in permitted-then-excluded order.
		DERTaggedObject dto_Permitted = new DERTaggedObject(
				false, 0, new DERSequence(this.Permitted));
		DERTaggedObject dto_Excluded = new DERTaggedObject(
				false, 1, new DERSequence(this.Excluded));
		if (this.Permitted.size() > 0) {
			NameConstraints.addObject(dto_Permitted);
		}
		if (this.Excluded.size() > 0) {
			NameConstraints.addObject(dto_Excluded);
		}

		// The octet string serves only to get the DER encoding; getOctets returns the encoded
		// NameConstraints value.
		return new DEROctetString(new NameConstraints(NameConstraints)
				.getDERObject()).getOctets();
	}

	/* (非 Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.Extension#getCritical()
	 */
	public boolean getCritical() {
		return this.critical;
	}

	/* (非 Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.Extension#getOID()
	 */
	public String getOID() {
		return this.OID;
	}

	/* (非 Javadoc)
	 * @see cn.com.talvevo.ida.util.pki.extension.Extension#setCritical(boolean)
	 */
	public void setCritical(final boolean critical) {
		this.critical = critical;
	}

	/**
	 * Builds one GeneralSubtree: the base is tagged with valueType as its GeneralName choice,
	 * followed by the optional minimum (tag 0) and maximum (tag 1).
	 */
	private DERObject GenDerObject(final short valueType, final String value,
			final Integer max, final Integer min) throws PKIException {
		ASN1SequenceExt subtreeSeq = new ASN1SequenceExt();
		// TypeConversion runs before anything else, so an unsupported type throws before any entry
		// reaches the caller's vector.
		subtreeSeq.addObject(new DERTaggedObject(valueType, TypeConversion(
				valueType, value)));
		// The minimum goes in before the maximum so the fields follow the GeneralSubtree order of
		// base, minimum, maximum.
		if (min != null) {
			subtreeSeq
					.addObject(new DERTaggedObject(0, new DERInteger(min
							.intValue())));
		}
		if (max != null) {
			subtreeSeq
					.addObject(new DERTaggedObject(1, new DERInteger(max
							.intValue())));
		}

		return new GeneralSubtree(subtreeSeq).getDERObject();
	}

	/**
	 * Maps a type code to its ASN.1 value: 7 becomes octets from IP4Address, 4 an X509Name parsed
	 * from a string such as CN=user,O=org, and 1, 2 and 6 an IA5 string. Type 3 throws, and any
	 * other code leaves null and throws the same "8184" error below.
	 */
	private DEREncodable TypeConversion(final short valueType, final String value)
	throws PKIException {
		DEREncodable derencodable = null;
		switch (valueType) {
		case NameConstraintsExt.IPADDRESS:
			derencodable = new DEROctetString(this.IP4Address(value));
			break;
		case NameConstraintsExt.DIRECTORYNAME:
			derencodable = new X509Name(value);
			break;
		case NameConstraintsExt.RFC822NAME:
		case NameConstraintsExt.DNSNAME:
		case NameConstraintsExt.UNIFORMRESOURCEIDENTIFIER:
			derencodable = new DERIA5String(value);
			break;
		case NameConstraintsExt.X400ADDRESS:
			throw new PKIException(
					"8184",
					"The data type of the extended domain is not supported in this method");
		default:
			break;
		}
		if (derencodable == null) {
			throw new PKIException(
					"8184",
					"The data type of the extended domain is not supported in this method");
		}
		return derencodable;

	}

	/**
	 * "a.b.c.d/m.m.m.m" gives 8 bytes (address then mask) and "a.b.c.d" gives 4. Input with two or
	 * more slashes matches neither case and returns null.
	 */
	private byte[] IP4Address(final String value) {

		byte[] ip4_byte = null;

		String allip[] = value.split("/");
		if (allip.length == 2) {
			ip4_byte = new byte[8];
			this.GenIP4Address(ip4_byte, allip[0]);
			byte[] ip4_mask = new byte[4];
			this.GenIP4Address(ip4_mask, allip[1]);
			// The mask bytes fill positions 4 to 7, right after the address.
			System.arraycopy(ip4_mask, 0, ip4_byte, 4, 4);
		} else if (allip.length == 1) {
			ip4_byte = new byte[4];
			this.GenIP4Address(ip4_byte, value);
		}

		return ip4_byte;
	}

	/**
	 * Fills ip4_byte[0..3] from four dot-separated decimal parts; a non-numeric part throws
	 * NumberFormatException.
	 */
	private void GenIP4Address(final byte ip4_byte[], String value) {

		int pos = 0;
		for (int i = 0; i < 4; i++) {
			pos = value.indexOf(".");
			if (pos == -1) {
				// For the last part there is no dot left, so the whole remainder is parsed.
				// byteValue keeps the low 8 bits, so 255 is stored as -1 with the same bit
				// pattern.
				ip4_byte[i] = Integer.valueOf(value).byteValue();
			} else {
				ip4_byte[i] = Integer.valueOf(value.substring(0, pos))
						.byteValue();
			}

			value = value.substring(pos + 1, value.length());
		}
	}
}
