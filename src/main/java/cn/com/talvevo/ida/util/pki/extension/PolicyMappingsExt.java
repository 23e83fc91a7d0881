package cn.com.talvevo.ida.util.pki.extension;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.x509.PolicyMappings;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;

import java.util.Hashtable;

/**
 * 公钥策略请求扩展项的操作对象 详细描述: 1.一个公钥策略请求扩展项中包含若干项公钥策略映射对<br>
 * 2.每一项公钥策略映射对包括使用主体认可的公钥策略和发证机构认可的对应公钥策略
 * 
 *
 */
public class PolicyMappingsExt extends AbstractStandardExtension {

	/** 待编码的公钥策略映射对 */
	private Hashtable mappings = null;

	/** 从ASN1Sequence解析出的存储结构 */
	private ASN1Sequence sep = null;

	/**
	 * 公钥策略请求扩展项的构造方法
	 */
	public PolicyMappingsExt() {
		OID = X509Extensions.PolicyMappings.getId();
		critical = false;
		mappings = new Hashtable();
	}

	/**
	 * Constructor from ASN1Sequence
	 * 
	 * <pre>
	 * 			PolicyMappings ::= SEQUENCE SIZE (1..MAX) OF SEQUENCE {
	 *              issuerDomainPolicy      CertPolicyId,
	 *              subjectDomainPolicy     CertPolicyId }
	 * </pre>
	 * 
	 * @param seq ASN1Sequence
	 */
	public PolicyMappingsExt(final ASN1Sequence seq) {
		OID = X509Extensions.PolicyMappings.getId();
		// Only sep and the OID are set here, so mappings stays null. The count then reads sep, and
		// addPolicyMapping needs mappings, which only the no-argument constructor creates.
		this.sep = seq;
	}

	/**
	 * 获取公钥策略映射对数目
	 * 
	 * @return int 获取公钥策略映射对数目
	 */
	public int getPolicyMappingCount() {
		if (sep != null) {
			return sep.size();
		} else {
			return mappings.size();
		}
	}

	/**
	 * 获取映射对中发证机构认可的策略
	 * 
	 * @param no int 公钥策略映射对序号
	 * @return String 映射对中发证机构认可的策略
	 */
	public String getIssuerDomainPolicy(final int no) {
		// Reads only the parsed sequence, so pairs added through addPolicyMapping are not visible
		// here. Element 0 of each pair is the issuer policy and element 1 is the subject policy.
		DERObjectIdentifier obj = (DERObjectIdentifier) ((ASN1Sequence) sep
				.getObjectAt(no)).getObjectAt(0);
		return obj.getId();
	}

	/**
	 * 获取映射对中使用主体应用程序认可的策略
	 * 
	 * @param no int 公钥策略映射对序号
	 * @return String 映射对中使用主体应用程序认可的策略
	 */
	public String getSubjectDomainPolicy(final int no) {
		DERObjectIdentifier obj = (DERObjectIdentifier) ((ASN1Sequence) sep
				.getObjectAt(no)).getObjectAt(1);
		return obj.getId();
	}

	public String getOID() {
		return OID;
	}

	public void setCritical(final boolean critical) {
		this.critical = critical;
	}

	public boolean getCritical() {
		return critical;
	}

	/**
	 * 对公钥策略请求扩展项的扩展项内容的编码方法
	 * 
	 * @return byte[]
	 * @throws PKIException
	 */
	public byte[] encode() throws PKIException {
		PolicyMappings policyMapping = new PolicyMappings(mappings);
		DEROctetString octetValue = new DEROctetString(policyMapping
				.getDERObject());
		return octetValue.getOctets();
	}

	/**
	 * 对公钥策略请求扩展项增加一对公钥策略
	 * 
	 * @param IssuerDomainPolicy String 发证机构认可的策略。可用来替代使用主体应用程序认可的策略
	 * @param SubjectDomainPolicy String 可替代发证机构认可的策略的使用主体应用程序认可的策略
	 */
	public void addPolicyMapping(String IssuerDomainPolicy,
			String SubjectDomainPolicy) {
		// The issuer policy is the Hashtable key, so adding the same issuer policy again replaces
		// its earlier subject policy. A null argument throws NullPointerException.
		mappings.put(IssuerDomainPolicy, SubjectDomainPolicy);
	}
}
