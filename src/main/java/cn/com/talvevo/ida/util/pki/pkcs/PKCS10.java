/*
 * Builds and reads PKCS#10 certificate requests. Generation checks the algorithm name and inputs,
 * then wraps subject, public key and attributes in a request-info structure. It DER-encodes that
 * structure, signs those bytes through the session and returns the request; the _DER and _B64
 * methods only serialize that result. Loading goes the other way: PEM, Base64 or DER bytes become
 * a CertificationRequest, whose signature may be verified with the key inside the request.
 * Subject, key and attributes are kept in fields that the getters read. Both paths write these
 * fields, so an instance reflects the last call, and checkSubRules needs a prior load.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCACertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCATempPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.cfca.util.CFCAUtil;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.CertificationRequest;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.CertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * 用于生成/解析pkcs#10格式的证书申请文件
 */
public class PKCS10 {
	/**
	 * subject, pubKey and attributes are set by both generation and loading; x509Name and xSub are
	 * set only by load.
	 */
	private String subject = null;
	private X509Name x509Name = null;
	private JKey pubKey = null;
	private ASN1Set attributes = null;
	/**
	 * Used for every sign and verify call; stays null when no session is passed and the default
	 * one cannot be opened.
	 */
	private Session session = null;
	/**
	 * Holds the verification decision made by the most recent load.
	 */
	private boolean needVerify = false;
	private X509Name xSub = null;
	// 当前支持的签名算法
	public static final String MD2_RSA = "MD2withRSAEncryption";
	public static final String MD5_RSA = "MD5withRSAEncryption";
	public static final String SHA1_RSA = "SHA1withRSAEncryption";
	public static final String SHA256_RSA = "SHA256withRSAEncryption";
	public static final String SHA384_RSA = "SHA384withRSAEncryption";
	public static final String SHA512_RSA = "SHA512withRSAEncryption";
	public static boolean LoadedConfigFile = false;

	public static final String SHA1_EC_DSA = "SHA1withECDSA";
	public static final String SHA1_DSA = "SHA1withDSA";
	//国际标准
	public static final String SHA224_EC_DSA = "SHA224withECDSA";
	public static final String SHA256_EC_DSA = "SHA256withECDSA";
		//EdDSA 国际标准
	public static final String ED25519 = "ED25519";
	public static final String ED448 = "ED448";

	/**
	 * 初始化，用于生成请求申请
	 */
	public PKCS10(Session session) {
			// A null argument makes the constructor open a default session by name; the exception
			// is swallowed, so construction itself does not fail.
			if (session == null) {
				try {
					this.session = JCrypto.getInstance().openSession("JSOFT_LIB");
				} catch (Exception ex) {
					// 打开默认会话失败时 session 保持为 null
				}
			} else {
				this.session = session;
			}
	}

	/**
	 * 产生证书申请
	 */
	public CertificationRequest generateCertificationRequest(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		// 验证签名算法
		Mechanism mechanism = new Mechanism(signatureAlgorithm);
		// Names the mechanism cannot sign with are rejected with code 8150 before any field is
		// changed.
		if (!mechanism.isSignabled()) {
			throw new PKIException("8150",
					"Unsupported signature algorithm: " + signatureAlgorithm);
		}
		// These fields are replaced before the checks below, so a call that then throws still
		// overwrites values from an earlier load or generation.
		this.subject = subject;
		this.pubKey = pubKey;
		this.attributes = attributes;
		// 验证P10其他参数
		// 生成CertificationRequest用于签名的数据部分

		X509Name p10Subject = new X509Name(subject);

		// A name can pass Mechanism and still have no algorithm identifier mapping; that case is
		// checked separately with code 8173.
		AlgorithmIdentifier algID = PKIConstant
				.getSignAlgorithmIdentifier(signatureAlgorithm);
		if (algID == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm "
							+ signatureAlgorithm);

		if (subject == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Subject information must not be empty");

		if (pubKey == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Public key must not be empty");
		if (signingKey == null)
			throw new PKIException("8173",
					"Failed to generate P10 application The signature private key must not be empty");

		// The public key becomes the SubjectPublicKeyInfo placed in the request; signingKey is
		// only handed to the session to produce the signature.
		SubjectPublicKeyInfo spki = Parser.key2SPKI(pubKey);
		CertificationRequestInfo crqInfo = new CertificationRequestInfo(
				p10Subject, spki, attributes);
		// 计算CertificationRequest中的签名
		byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());
		byte[] signData = session.sign(mechanism, signingKey, b_crqInfo);
		DERBitString signature = new DERBitString(signData);
		// 生成证书申请文件
		return new CertificationRequest(crqInfo, algID, signature);
	}

	/**
	 * 生成证书申请文件二进制编码，采用默认参数生成
	 * 
	 * @param signatureAlgorithm签名算法
	 * @param subject证书主题项
	 * @param pubKey证书公钥
	 * @param attributes属性项(可包括扩展项信息)
	 * @param signingKey签名私钥
	 * @return 证书申请文件二进制编码
	 * @throws PKIException
	 */
	public byte[] generateCertificationRequestData_DER(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCertificationRequest(
				signatureAlgorithm, subject, pubKey, attributes, signingKey);
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		return data;
	}

	/**
	 * 生成证书申请文件BASE64编码，采用默认参数生成
	 * 
	 * @param signatureAlgorithm签名算法
	 * @param subject证书主题项
	 * @param pubKey证书公钥
	 * @param attributes属性项(可包括扩展项信息)
	 * @param signingKey签名私钥
	 * @return 证书申请文件BASE64编码
	 * @throws PKIException
	 */
	public byte[] generateCertificationRequestData_B64(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCertificationRequest(
				signatureAlgorithm, subject, pubKey, attributes, signingKey);
		// Produces the same bytes as the DER method, Base64-encoded without PEM header lines.
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		return Base64.encode(data);
	}

	/**
	 * 装载证书申请
	 * 
	 * @param certficationRequest
	 * @throws PKIException
	 */
	public void load(CertificationRequest certficationRequest)
			throws PKIException {
		// Uses the auto mode, so verification follows the session configuration.
		load(certficationRequest, "auto");
	}

	/**
	 * 装载证书申请
	 * 
	 * @param certficationRequest证书申请
	 * @param verifyP10是否校验P10申请，如果为true,则验签，如果为false，则不进行验签
	 * @throws PKIException
	 */
	public void load(CertificationRequest certficationRequest, String verifyP10)
			throws PKIException {
		// 解析签名算法
		AlgorithmIdentifier signOID = certficationRequest
				.getSignatureAlgorithm();
		// The request's algorithm identifier must map back to a known mechanism; otherwise loading
		// stops with code 8173 before the request info is read.
		Mechanism signM = PKIConstant.getMechanismByDERObjectIdentifier(signOID);
		if (signM == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm "
							+ signOID.getObjectId().toString());
		}
		byte[] signData = certficationRequest.getSignature().getBytes();
		// 解析p10内容
		CertificationRequestInfo crqInfo = certficationRequest
				.getCertificationRequestInfo();
		// The bytes to verify come from getVerifyDERObject of the parsed info, and the key comes
		// from the request itself. A successful check only shows the request was signed with the
		// private key matching the enclosed public key.
		byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo
				.getVerifyDERObject());
		SubjectPublicKeyInfo spki = crqInfo.getSubjectPublicKeyInfo();
		pubKey = Parser.SPKI2Key(spki);
		// 验签
		if ("false".equalsIgnoreCase(verifyP10)) {
			needVerify = false;
		} else if ("true".equalsIgnoreCase(verifyP10)) {
			needVerify = true;
		} else {
			if (session.getCfgTag() != null) {
				needVerify = session.getCfgTag().isVerifyP10Signature();
			} else {
				needVerify = false;
			}
		}

		if (needVerify) {
			// A false result raises code 8174 while subject, x509Name, xSub and attributes keep
			// their earlier values; pubKey has already been replaced above.
			boolean f = session.verifySign(signM, pubKey, b_crqInfo, signData);
			if (!f)
				throw new PKIException("8174",
						"parsing P10 application failed signature verification failed");
		}
		xSub = crqInfo.getSubject();
		x509Name = crqInfo.getSubject();
		// x509Name is given an empty rules map before the subject string is taken; xSub is the
		// reference that checkSubRules reads.
		x509Name.setRules(new HashMap());
		subject = crqInfo.getSubject().toString();
		attributes = crqInfo.getAttributes();
	}

	/**
	 * 装载证书申请
	 * 
	 * @param data证书申请文件的内容（支持PEM,BASE64,DER编码）
	 * @throws PKIException
	 */
	public void load(byte[] data) throws PKIException {
		load(data, "auto");
	}

	/**
	 * 装载证书申请
	 * 
	 * @param data证书申请文件的内容（支持PEM,BASE64,DER编码）
	 * @param verifyP10是否校验P10申请，如果为true,则验签，如果为false，则不进行验签
	 * @throws PKIException
	 */
	public void load(byte[] data, String verifyP10) throws PKIException {
		// As in certificate-chain parsing, PEM armor is removed and Base64 decoded, leaving DER
		// that must begin with the SEQUENCE tag 0x30.
		data = Parser.decodePem(data);
		// 检查p10数据编码，将b64转换成der
		boolean isB64 = Parser.isBase64Encode(data);
		if (isB64) {
			data = Base64.decode(data);
		}
		CertificationRequest cr = null;
		try {
			// Inside the try, an empty array, a wrong first byte, a non-sequence or a malformed
			// request all become the same 8174 exception with a fixed cause message.
			if (data[0] != 0x30)
				throw new Exception();
			ASN1Sequence sequence = (ASN1Sequence) Parser
					.writeBytes2DERObj(data);
			cr = new CertificationRequest(sequence);
		} catch (Exception ex) {
			throw new PKIException(
					"8174",
					"parsing P10 application failed",
					new Exception(
							"The PKCS10 CertificationRequest content error."));
		}
		// Parsing completes before any field changes; the parsed request then goes to the overload
		// that handles verification and stores the results.
		load(cr, verifyP10);

	}

	/**
	 * 产生证书申请
	 */
	public CertificationRequest generateCFCACertificationRequest(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		// 验证签名算法
		Mechanism mechanism = new Mechanism(signatureAlgorithm);
		if (!mechanism.isSignabled()) {
			throw new PKIException("8150",
					"Unsupported signature algorithm: " + signatureAlgorithm);
		}
		this.subject = subject;
		this.pubKey = pubKey;
		this.attributes = attributes;
		// 验证P10其他参数
		// 生成CertificationRequest用于签名的数据部分

		X509Name p10Subject = new X509Name(subject);

		AlgorithmIdentifier algID = PKIConstant
				.getSignAlgorithmIdentifier(signatureAlgorithm);
		if (algID == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm "
							+ signatureAlgorithm);

		if (subject == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Subject information must not be empty");

		if (pubKey == null)
			throw new PKIException("8173",
					"Failed to generate P10 application Public key must not be empty");
		if (signingKey == null)
			throw new PKIException("8173",
					"Failed to generate P10 application The signature private key must not be empty");

		SubjectPublicKeyInfo spki = Parser.key2SPKI(pubKey);

		// This variant also derives a temporary public key structure from the SPKI. It embeds that
		// structure in the request info together with a fixed string literal, so the signature
		// below covers the extended structure.
		CFCATempPublicKeyInfo cfca = CFCAUtil
				.paserSubjectPublicKeyInfo2CFCATempPublicKeyInfo(spki);

		CFCACertificationRequestInfo crqInfo = new CFCACertificationRequestInfo(
				p10Subject, spki, "111111", cfca, attributes);
		// 计算CertificationRequest中的签名
		byte[] b_crqInfo = Parser.writeDERObj2Bytes(crqInfo.getDERObject());
		byte[] signData = session.sign(mechanism, signingKey, b_crqInfo);
		DERBitString signature = new DERBitString(signData);
		// 生成证书申请文件
		return new CertificationRequest(crqInfo, algID, signature);
	}

	/**
	 * 生成证书申请文件二进制编码，采用默认参数生成
	 * 
	 * @param signatureAlgorithm签名算法
	 * @param subject证书主题项
	 * @param pubKey证书公钥
	 * @param attributes属性项(可包括扩展项信息)
	 * @param signingKey签名私钥
	 * @return 证书申请文件二进制编码
	 * @throws PKIException
	 */
	public byte[] generateCFCACertificationRequestData_DER(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCFCACertificationRequest(
				signatureAlgorithm, subject, pubKey, attributes, signingKey);
		// Serializes the variant request as DER; the _B64 method below applies Base64 to the same
		// bytes.
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		return data;
	}

	/**
	 * 生成证书申请文件BASE64编码，采用默认参数生成
	 * 
	 * @param signatureAlgorithm签名算法
	 * @param subject证书主题项
	 * @param pubKey证书公钥
	 * @param attributes属性项(可包括扩展项信息)
	 * @param signingKey签名私钥
	 * @return 证书申请文件BASE64编码
	 * @throws PKIException
	 */
	public byte[] generateCFCACertificationRequestData_B64(
			String signatureAlgorithm, String subject, JKey pubKey,
			ASN1Set attributes, JKey signingKey) throws PKIException {
		CertificationRequest certReq = generateCFCACertificationRequest(
				signatureAlgorithm, subject, pubKey, attributes, signingKey);
		byte[] data = Parser.writeDERObj2Bytes(certReq.getDERObject());
		return Base64.encode(data);
	}

	/**
	 * 获取P10中的attributes项
	 * 
	 * @return attributes 项
	 */
	public ASN1Set getAttributes() {
		return attributes;
	}

	/**
	 * 获取P10中的X509扩展项
	 * 
	 * @return X509Extensions项
	 */
	public X509Extensions getX509Extensions() {
		// Returns null when there are no attributes or when none carries the extensionRequest
		// identifier.
		X509Extensions x509Extensions = null;
		if (attributes == null)
			return null;
		for (Enumeration e = attributes.getObjects(); e.hasMoreElements();) {
			Object o = e.nextElement();
			// Elements that are not sequences or have fewer than two members are skipped rather
			// than causing a failure.
			if (!(o instanceof DERSequence))
				continue;
			DERSequence seq = (DERSequence) o;
			if (seq.size() < 2)
				continue;
			// The cast assumes the first member is an OID and, on a match, that the value is a
			// DERSet; only its first value is read, and the scan stops there.
			DERObjectIdentifier identifier = (DERObjectIdentifier) seq
					.getObjectAt(0);
			if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest
					.equals(identifier)) {
				DERSet set = (DERSet) seq.getObjectAt(1);
				Enumeration e1 = set.getObjects();
				x509Extensions = X509Extensions.getInstance(e1
						.nextElement());
				break;
			}
		}
		return x509Extensions;
	}

	/**
	 * 获取P10中的subject
	 * 
	 * @return X509Name
	 */
	public X509Name getX509NameSubject() {
		// x509Name is set only by load; otherwise a new X509Name is built from the subject string
		// on each call.
		if (x509Name == null)
			return new X509Name(subject);
		return x509Name;
	}

	/**
	 * 获取P10中的公钥
	 * 
	 * @return JKey
	 */
	public JKey getPubKey() {
		return pubKey;
	}

	/**
	 * 获取P10中的subject
	 * 
	 * @return String
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * 判断subject编码是否正确
	 * @return
	 * @throws Exception
	 */
	public boolean checkSubRules() throws Exception {
		// Walks every relative distinguished name of the loaded subject; the casts assume the
		// SEQUENCE OF SET OF SEQUENCE layout of an X.509 name.
		ASN1Sequence seq=(ASN1Sequence)xSub.getDERObject();//取出所有的subject属性
		for(Enumeration e=seq.getObjects();e.hasMoreElements();) {
			Object d=e.nextElement();
			ASN1Set set=(ASN1Set)d;
			for (int i=0;i<set.size();i++) {
				 ASN1Sequence s=(ASN1Sequence)set.getObjectAt(i);
				 // Country values must be PrintableString and every other attribute UTF8String,
				 // and the first mismatch returns false. For example, C as PrintableString with O
				 // as UTF8String passes, while CN encoded as PrintableString fails.
				 if (X509Name.C.equals(s.getObjectAt(0))) {
					 if (!(s.getObjectAt(1) instanceof DERPrintableString)) {
						return false;
					 }
				 } else {
					 if (!(s.getObjectAt(1) instanceof DERUTF8String)) {
						return false;
					 }
				 }
			}
			
			 
		}
		
	// Reached only when every attribute matched its required string type, which includes a subject
	// with no attributes.
	return true;
	}
}
