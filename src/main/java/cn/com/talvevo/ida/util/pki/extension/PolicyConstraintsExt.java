/*
 * Holds the two integers of the X.509 policy constraints extension and encodes them, using -1 for
 * a field that was not given. The values come either directly from the caller or from a sequence
 * of implicitly tagged integers; a negative value leads encode to pass null for that field.
 */
package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.PolicyConstraints;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

/**
 * 公钥策略约束扩展项的操作对象 此处约束为证书路径长度约束，即同策略下的最长证书路径。
 * 本类一般为X509证书扩展处理类所使用，用户不需直接使用本类，即可进行PolicyConstraints扩展的增加、修改与删除。
 * 
 *
 */
public class PolicyConstraintsExt extends AbstractStandardExtension {
	/** 证书路径长度要求 */
	private int requireExplicitPolicy = -1;

	/** 证书路径长度限制 */
	private int inhibitPolicyMapping = -1;

	/**
	 * 构造方法
	 * @param requireExplicitPolicy int 证书路径长度要求
	 * @param inhibitPolicyMapping int 证书路径长度限制
	 */
	public PolicyConstraintsExt(final int requireExplicitPolicy,
			final int inhibitPolicyMapping) {
		OID = X509Extensions.PolicyConstraints.getId();
		critical = false;
		// Values are stored as given; anything below zero is later treated as absent by encode.
		this.requireExplicitPolicy = requireExplicitPolicy;
		this.inhibitPolicyMapping = inhibitPolicyMapping;
	}

	/**
	 * 构造方法
	 * @param seq
	 */
	public PolicyConstraintsExt(final ASN1Sequence seq) {
		OID = X509Extensions.PolicyConstraints.getId();
		// Tag 0 sets requireExplicitPolicy and tag 1 sets inhibitPolicyMapping; a tag that does
		// not appear keeps its -1 default. critical is not assigned on this path.
		for (int i = 0; i < seq.size(); i++) {
			final ASN1TaggedObject obj = (ASN1TaggedObject) seq.getObjectAt(i);
			switch (obj.getTagNo()) {
			case 0:
				// The integer is read with implicit tagging (false), and intValue keeps only the
				// low 32 bits of a larger value.
				this.requireExplicitPolicy = DERInteger.getInstance(obj, false)
						.getValue().intValue();
				break;
			case 1:
				this.inhibitPolicyMapping = DERInteger.getInstance(obj, false)
						.getValue().intValue();
				break;
			default:
				// Any tag other than 0 or 1 aborts parsing with IllegalArgumentException.
				throw new IllegalArgumentException("illegal tag");
			}
		}
	}

	/**
	 * 获取证书路径长度要求
	 * @return int 证书路径长度要求，没有设置返回-1。
	 */
	public int getRequireExplicitPolicy() {
		return this.requireExplicitPolicy;
	}

	/**
	 * 获取证书路径长度限制
	 * @return int 证书路径长度限制，没有设置返回-1。
	 */
	public int getInhibitPolicyMapping() {
		return this.inhibitPolicyMapping;
	}

	/**
	 * 获取公钥策略约束扩展的OID
	 * 
	 * @return 公钥策略约束扩展的OID
	 */
	public String getOID() {
		return this.OID;
	}

	/**
	 * 是否把此公钥策略约束扩展设置为关键的，类型为布尔类型 默认:false(非关键) 详细说明: true表示关键的，false表示非关键的
	 * @param isCritical true—为关键的 false—为非关键的
	 */
	public void setCritical(final boolean isCritical) {
		critical = isCritical;
	}

	/**
	 * 公钥策略约束的扩展项信息是否关键<br>
	 * 若是，则表示该扩展对颁发者来说是必须存在的。若是非关键的，则表示该扩展对颁发者来说是可有可无的。
	 * <br>
	 * 返回结果 : true (关键)、false (非关键)
	 * 
	 * @return boolean 扩展项信息是否关键
	 */
	public boolean getCritical() {
		return critical;
	}

	/**
	 * 对该扩展项增加编码
	 * 
	 * @return byte[] ，对该扩展项增加编码后的结果输出
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		DERInteger requireExplicit = null;
		// Zero counts as a real value and is encoded; only negative values become null.
		if (requireExplicitPolicy >= 0) {
			requireExplicit = new DERInteger(requireExplicitPolicy);
		}
		DERInteger inhibitMapping = null;
		if (inhibitPolicyMapping >= 0) {
			inhibitMapping = new DERInteger(inhibitPolicyMapping);
		}

		PolicyConstraints policyConstraints = new PolicyConstraints(requireExplicit, inhibitMapping);
		DEROctetString octetValue = new DEROctetString(policyConstraints
				.getDERObject());
		// The result is the DER encoding of the PolicyConstraints structure.
		return octetValue.getOctets();
	}

}
