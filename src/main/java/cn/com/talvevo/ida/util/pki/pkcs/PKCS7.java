/*
 * Builds and reads PKCS#7 structures with BouncyCastle ASN.1 classes, delegating every digest,
 * signature and cipher call to the session field, which must be set first. load parses a
 * ContentInfo and records its type number and OID family; the verify methods, GetP7Cnt and
 * verifyP7Env then read that stored info and reject the wrong type. Generators build fresh
 * structures whose content-type OIDs come from oid, so isSMP7, set by setIsSMP7 or by the last
 * load, picks standard or GM OIDs. Values pass between the project's ASN.1 classes and
 * BouncyCastle's by DER re-encoding and parsing.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7recCertKey;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PKCS#7 引擎（RFC 2315，以及 GM/T 0010 的国密 OID 形式）：签名数据的生成与验证、
 * 数字信封（EnvelopedData）与带签名的数字信封（SignedAndEnvelopedData）的生成与解开。
 * 签名、摘要与加解密都通过 {@link Session} 完成。
 */
public class PKCS7 {

	/**
	 * Indexed by the type number load returns, so slot i of both tables is the same kind of
	 * content; slot 0 is never matched because load starts at 1.
	 */
	private static final String[] STD_TYPES = {"", PKCS7SignedData.OID_DATA, PKCS7SignedData.OID_SIGNED_DATA,
			"1.2.840.113549.1.7.3", "1.2.840.113549.1.7.4", "1.2.840.113549.1.7.5", "1.2.840.113549.1.7.6"};

	private static final String[] GM_TYPES = {"", "1.2.156.10197.6.1.4.2.1", PKCS7SignedData.OID_GM_SIGNED_DATA,
			"1.2.156.10197.6.1.4.2.3", "1.2.156.10197.6.1.4.2.4", "1.2.156.10197.6.1.4.2.5", "1.2.156.10197.6.1.4.2.6"};

	private static final String OID_CONTENT_TYPE = "1.2.840.113549.1.9.3";
	private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
	private static final String OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
	private static final String OID_RSA = "1.2.840.113549.1.1.1";
	private static final String OID_SM2_SIGN = "1.2.156.10197.1.301.1";
	private static final String OID_SM2_ENC = "1.2.156.10197.1.301.3";
	private static final String OID_ECDSA_SHA1 = "1.2.840.10045.4.1";
	private static final String OID_DSA = "1.2.840.10040.4.1";

	/** {对称机制名, OID, 是否带 IV} */
	private static final String[][] SYM_ALGS = {
			{"SM4_ECB", "1.2.156.10197.1.104.1", "0"},
			{"SM4_CBC", "1.2.156.10197.1.104.2", "1"},
			{"DESede/CBC/PKCS7Padding", "1.2.840.113549.3.7", "1"},
			{"AES/ECB/PKCS7Padding", "2.16.840.1.101.3.4.1.1", "0"},
			{"AES/CBC/PKCS7Padding", "2.16.840.1.101.3.4.1.2", "1"},
			{"DESede/ECB/PKCS7Padding", "1.2.840.113549.3.17", "0"},
	};

	/**
	 * Null after the no-argument constructor; set it through the other constructor or setSession
	 * before signing, verifying or any envelope call, since those call it without a check.
	 */
	private Session session;

	/**
	 * Also overwritten by load to match the loaded data, so a later generation on the same object
	 * follows that family unless setIsSMP7 is called again.
	 */
	private boolean isSMP7 = false;

	private org.bouncycastle.asn1.pkcs.ContentInfo info;

	/**
	 * 0 until a load succeeds, otherwise 1 to 6 as documented on load; the accessors check it to
	 * know which structure info holds.
	 */
	private int type = 0;

	public PKCS7() {
	}

	public PKCS7(Session session) {
		this.session = session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * 是否使用国密 OID（GM/T 0010）生成
	 */
	public void setIsSMP7(boolean isSMP7) {
		this.isSMP7 = isSMP7;
	}

	// =========== load =============//

	/**
	 * 读入 PKCS#7 数据（DER、BASE64 或 PEM）
	 * @return 类型：1 data，2 signedData，3 envelopedData，4 signedAndEnvelopedData，5 digestedData，6 encryptedData
	 */
	public int load(byte[] data) throws PKIException {
		try {
			// PKCS7SignedData.der turns the accepted input encodings into DER before BouncyCastle
			// parses the ContentInfo.
			info = org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(PKCS7SignedData.der(data));
		} catch (Exception e) {
			throw new PKIException("8214", "Load P7 data failed", e);
		}
		String oid = info.getContentType().getId();
		for (int i = 1; i < STD_TYPES.length; i++) {
			// Either OID family is accepted; e.g. 1.2.840.113549.1.7.3 gives type 3 with isSMP7
			// false, while the GM OID in slot 3 gives type 3 with isSMP7 true.
			if (STD_TYPES[i].equals(oid) || GM_TYPES[i].equals(oid)) {
				type = i;
				isSMP7 = GM_TYPES[i].equals(oid);
				return type;
			}
		}
		throw new PKIException("8214", "Unknown P7 content type: " + oid);
	}

	public int GetType() {
		return type;
	}

	public ContentInfo getCntInfo() throws PKIException {
		if (info == null) {
			return null;
		}
		// Converts to the project's own ContentInfo class by DER-encoding the BouncyCastle object
		// and parsing the bytes again.
		return ContentInfo.getInstance(
				(cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence) Parser.writeBytes2DERObj(encode(info)));
	}

	/**
	 * @return 类型编号对应的内容类型 OID（国密形式时为 GM/T 0010 的 OID）
	 */
	public DERObjectIdentifier GetTypeOid(int type) {
		return new DERObjectIdentifier((isSMP7 ? GM_TYPES : STD_TYPES)[type]);
	}

	/**
	 * @return 签名机制所用摘要算法的 OID
	 */
	public DERObjectIdentifier Sign2DigOid(Mechanism signMech) {
		// The sign mechanism is first mapped to its digest mechanism, whose name is then looked up
		// in PKCS7SignedData.DIGESTS; an unlisted digest ends in IllegalArgumentException.
		return new DERObjectIdentifier(digestOid(Mechanism.signMech2DigMech(signMech).getMechanismType()));
	}

	/**
	 * @return 认证属性（SET OF Attribute）的 DER 编码，即签名的对象
	 */
	public byte[] AuthData2bytes(DERObject[] auths) throws PKIException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (DERObject a : auths) {
			v.add(bc(a));
		}
		// A DER SET orders its elements by encoding, so the output order can differ from the array
		// order; this universal SET form is what the signature covers, not the [0] form stored in
		// SignerInfo.
		return encode(new DERSet(v));
	}

	// =========== sign =============//

	public byte[] genP7_Sign(byte[] data, P7Param[] params, boolean attach) throws PKIException {
		// Shorthand that includes the signer certificates and no CRL.
		return genP7_Sign(data, params, attach, true, false);
	}

	/**
	 * 生成签名数据
	 * @param data 原文
	 * @param params 每个签名者的私钥、签名机制与证书
	 * @param attach 是否包含原文
	 * @param isHaveCert 是否包含签名证书
	 * @param isHaveCrl 是否包含CRL（本实现不携带CRL）
	 */
	public byte[] genP7_Sign(byte[] data, P7Param[] params, boolean attach, boolean isHaveCert,
			boolean isHaveCrl) throws PKIException {
		ASN1EncodableVector digAlgs = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (P7Param p : params) {
			// Each signer needs a non-null key, mechanism and certificate array; element 0
			// identifies the signer, and every certificate in the array goes into the certificates
			// set.
			if (p.GetPrvKey() == null || p.GetSignMech() == null || p.GetSignCerts() == null) {
				throw new PKIException("8216", "The parameter is incomplete");
			}
			X509Cert cert = p.GetSignCerts()[0];
			SignerInfo si = signerInfo(p.GetSignMech(), p.GetPrvKey(), cert, data);
			digAlgs.add(si.getDigestAlgorithm());
			infos.add(si);
			for (X509Cert c : p.GetSignCerts()) {
				certs.add(Certificate.getInstance(c.getEncoded()));
			}
		}
		// With attach false the inner data ContentInfo has no content, giving a detached signature
		// whose verification needs the source passed in.
		org.bouncycastle.asn1.pkcs.ContentInfo content = new org.bouncycastle.asn1.pkcs.ContentInfo(
				oid(1), attach ? new DEROctetString(data) : null);
		SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digAlgs), content,
				isHaveCert ? new DERSet(certs) : null, null, new DERSet(infos));
		return encode(new org.bouncycastle.asn1.pkcs.ContentInfo(oid(2), sd));
	}

	/**
	 * 由 P7Param 的签名证书与认证属性以及签名值生成签名者信息
	 */
	public cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo GetSignerInfo(P7Param param, byte[] sign)
			throws PKIException {
		// For signatures made outside this class: the caller supplies the signature over
		// AuthData2bytes of the same attributes, and a null GetAuthData leaves the signed
		// attributes absent.
		X509Cert cert = param.GetSignCerts()[0];
		ASN1EncodableVector v = new ASN1EncodableVector();
		DERObject[] auths = param.GetAuthData();
		for (int i = 0; auths != null && i < auths.length; i++) {
			v.add(bc(auths[i]));
		}
		SignerInfo si = new SignerInfo(new ASN1Integer(1), issuerAndSerial(cert),
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(Sign2DigOid(param.GetSignMech()).getId())),
				auths == null ? null : new DERSet(v), signAlg(cert), new DEROctetString(sign), null);
		// Returned as the project's SignerInfo class through a DER round trip.
		return cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo.getInstance(
				Parser.writeBytes2DERObj(encode(si)));
	}

	// =========== verify =============//

	/**
	 * 验证所有签名者
	 * @param src 原文；为 null 时用签名数据中的原文
	 * @param certs 签名证书；为 null 时用签名数据中的证书
	 */
	public boolean verifyP7Sign(byte[] src, X509Cert[] certs) throws PKIException {
		SignedData sd = signedData();
		// A non-null src replaces any embedded content, which is how detached signatures are
		// checked.
		byte[] content = src != null ? src : content(sd);
		ASN1Set infos = sd.getSignerInfos();
		for (int i = 0; i < infos.size(); i++) {
			SignerInfo si = SignerInfo.getInstance(infos.getObjectAt(i));
			// Given certificates are searched before those embedded in the signed data; no match
			// throws 8216 rather than returning false.
			X509Cert cert = findCert(si, certs, sd);
			if (!PKCS7SignedData.verifySigner(session, si, content, cert)) {
				return false;
			}
		}
		// Every signer must pass, and the first failure returns false at once; a structure with no
		// signer infos also returns false.
		return infos.size() > 0;
	}

	/**
	 * 验证一个签名者（来自 {@link #GetP7Cnt()}）
	 */
	public boolean verifyP7Sign(p7signInfo signInfo, byte[] src, X509Cert[] certs) throws PKIException {
		SignedData sd = signedData();
		byte[] content = src != null ? src : content(sd);
		ASN1Set infos = sd.getSignerInfos();
		for (int i = 0; i < infos.size(); i++) {
			SignerInfo si = SignerInfo.getInstance(infos.getObjectAt(i));
			// Signers are matched by serial number only, as lowercase hexadecimal without leading
			// zeros, the same form parserSignInfos writes, so a p7signInfo from GetP7Cnt matches;
			// the first signer with that serial is verified.
			if (si.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue().toString(16)
					.equals(signInfo.getSn())) {
				return PKCS7SignedData.verifySigner(session, si, content, findCert(si, certs, sd));
			}
		}
		// No signer with that serial throws instead of returning false.
		throw new PKIException("8216", "The parameter is incomplete,no cert to verify.");
	}

	/**
	 * 对不含原文的签名数据，用输入流中的原文验证所有签名者
	 */
	public boolean verifyP7Sign_os(InputStream is, X509Cert[] certs) throws PKIException {
		try {
			// The whole stream is read into memory before the ordinary verification runs.
			return verifyP7Sign(Streams.readAll(is), certs);
		} catch (IOException e) {
			throw new PKIException("8215", "Read source data failed", e);
		}
	}

	/**
	 * @return 签名者信息（序列号、签名机制、签名值、认证与非认证属性）
	 */
	public p7signInfo[] parserSignInfos(cn.com.talvevo.ida.util.pki.asn1.DERSet signerInfos) throws PKIException {
		// Converted to BouncyCastle through a DER round trip so SignerInfo can parse each element.
		ASN1Set set = ASN1Set.getInstance(bc(signerInfos));
		p7signInfo[] rv = new p7signInfo[set.size()];
		for (int i = 0; i < rv.length; i++) {
			SignerInfo si = SignerInfo.getInstance(set.getObjectAt(i));
			String digest = PKCS7SignedData.digestName(si.getDigestAlgorithm().getAlgorithm().getId());
			String encAlg = si.getDigestEncryptionAlgorithm().getAlgorithm().getId();
			String mech;
			// Both SM2 OID prefixes give SM3withSM2Encryption whatever digest the signer lists;
			// other families join the digest name to a suffix, e.g. if digestName gives SHA256 and
			// the OID is 1.2.840.113549.1.1.11, the result is SHA256withRSAEncryption. Any OID
			// outside these prefixes is treated as ECDSA.
			if (encAlg.startsWith("1.2.156.10197.1.50") || encAlg.startsWith("1.2.156.10197.1.301")) {
				mech = "SM3withSM2Encryption";
			} else if (encAlg.startsWith("1.2.840.113549.1.1")) {
				mech = digest + "withRSAEncryption";
			} else if (encAlg.startsWith("1.2.840.10040")) {
				mech = digest + "withDSA";
			} else {
				mech = digest + "withECDSA";
			}
			// Absent attribute sets stay null through vendor; the signature value is the raw
			// content of its OCTET STRING.
			rv[i] = new p7signInfo(mech, si.getIssuerAndSerialNumber().getCertificateSerialNumber().getValue()
					.toString(16), vendor(si.getAuthenticatedAttributes()),
					vendor(si.getUnauthenticatedAttributes()), si.getEncryptedDigest().getOctets());
		}
		return rv;
	}

	/**
	 * @return 签名数据的签名者、证书与原文；信封数据的对称加密机制
	 */
	public P7Param GetP7Cnt() throws PKIException {
		P7Param param = new P7Param();
		// Type 2 fills signer infos, source (null when detached) and certificates when present;
		// types 3 and 4 fill only the symmetric mechanism; any other type returns an empty
		// P7Param.
		if (type == 2) {
			SignedData sd = signedData();
			// The cast expects the re-parsed signer infos to come back as the project's DERSet.
			param.SetSignInfos(parserSignInfos((cn.com.talvevo.ida.util.pki.asn1.DERSet)
					Parser.writeBytes2DERObj(encode(sd.getSignerInfos()))));
			param.SetSource(content(sd));
			if (sd.getCertificates() != null) {
				List<X509Cert> certs = new ArrayList<X509Cert>();
				for (int i = 0; i < sd.getCertificates().size(); i++) {
					certs.add(new X509Cert(encode(sd.getCertificates().getObjectAt(i))));
				}
				param.SetCerts(certs.toArray(new X509Cert[0]));
			}
		} else if (type == 3 || type == 4) {
			// Element 1 of EncryptedContentInfo is the content-encryption AlgorithmIdentifier;
			// with no fallback IV passed, a CBC mechanism carries an IV only when the algorithm
			// parameters hold one.
			param.SetEncMech(symMech(encryptedContentInfo().getObjectAt(1), null));
		}
		return param;
	}

	// =========== envelope =============//

	/**
	 * 生成数字信封：随机对称密钥加密原文，再用每个接收者证书的公钥加密对称密钥
	 */
	public byte[] genP7_Env(byte[] data, P7Param param) throws PKIException {
		// EnvelopedData fields in order: version 0, recipient infos, encrypted content info; the
		// key from GetEncKey is the content key handed to every recipient and must suit
		// GetEncMech.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(0));
		v.add(recipientInfos(param.GetEncKey(), param.GetRecCerts(), param.GetRecMechs()));
		v.add(encryptedContent(param.GetEncKey(), param.GetEncMech(), data));
		return encode(new org.bouncycastle.asn1.pkcs.ContentInfo(oid(3), new DERSequence(v)));
	}

	/**
	 * 生成带签名的数字信封
	 */
	public byte[] genP7_SignEnv(byte[] data, P7Param[] params) throws PKIException {
		// params[0] alone supplies the content key, cipher mechanism and recipients; every
		// element, the first included, contributes one signer.
		P7Param p = params[0];
		ASN1EncodableVector digAlgs = new ASN1EncodableVector();
		ASN1EncodableVector certs = new ASN1EncodableVector();
		ASN1EncodableVector infos = new ASN1EncodableVector();
		for (P7Param sp : params) {
			X509Cert cert = sp.GetSignCerts()[0];
			SignerInfo si = signerInfo(sp.GetSignMech(), sp.GetPrvKey(), cert, data);
			// the signature itself is encrypted under the content-encryption key
			byte[] encDigest = session.encrypt(p.GetEncMech(), p.GetEncKey(), si.getEncryptedDigest().getOctets());
			// The signer info is rebuilt around the encrypted signature, keeping its other fields.
			infos.add(new SignerInfo(si.getVersion(), si.getIssuerAndSerialNumber(), si.getDigestAlgorithm(),
					si.getAuthenticatedAttributes(), si.getDigestEncryptionAlgorithm(),
					new DEROctetString(encDigest), null));
			digAlgs.add(si.getDigestAlgorithm());
			// Only each signer's first certificate is included here, whereas genP7_Sign adds the
			// whole array.
			certs.add(Certificate.getInstance(cert.getEncoded()));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		// SignedAndEnvelopedData order: version 1, recipient infos, digest algorithms, encrypted
		// content info, [0] IMPLICIT certificates, signer infos; encryptedContentInfo relies on
		// the content info sitting at index 3.
		v.add(new ASN1Integer(1));
		v.add(recipientInfos(p.GetEncKey(), p.GetRecCerts(), p.GetRecMechs()));
		v.add(new DERSet(digAlgs));
		v.add(encryptedContent(p.GetEncKey(), p.GetEncMech(), data));
		v.add(new DERTaggedObject(false, 0, new DERSet(certs)));
		v.add(new DERSet(infos));
		return encode(new org.bouncycastle.asn1.pkcs.ContentInfo(oid(4), new DERSequence(v)));
	}

	/**
	 * 解开数字信封
	 * @param recs 接收者的私钥与证书
	 * @param iv CBC 模式的 IV（算法参数中没有 IV 时使用）
	 * @return 原文
	 */
	public byte[] verifyP7Env(p7recCertKey[] recs, Object iv) throws PKIException {
		ASN1Sequence env = envelope();
		ASN1Set recInfos = ASN1Set.getInstance(env.getObjectAt(1));
		// Given recipients are tried in order against every recipient info; the first
		// issuer-and-serial match decides, and later recipients are not tried.
		for (p7recCertKey rec : recs) {
			for (int i = 0; i < recInfos.size(); i++) {
				ASN1Sequence ri = ASN1Sequence.getInstance(recInfos.getObjectAt(i));
				if (PKCS7SignedData.matches(IssuerAndSerialNumber.getInstance(ri.getObjectAt(1)),
						rec.getCert())) {
					String alg = AlgorithmIdentifier.getInstance(ri.getObjectAt(2)).getAlgorithm().getId();
					byte[] encKey = ASN1OctetString.getInstance(ri.getObjectAt(3)).getOctets();
					// The key-transport OID chooses the cipher: a 1.2.156 prefix means SM2_RAW,
					// anything else PKCS#1 RSA.
					byte[] key = session.decrypt(new Mechanism(alg.startsWith("1.2.156") ? "SM2_RAW"
							: "RSA/ECB/PKCS1PADDING"), rec.getKey(), encKey);
					// The same steps serve EnvelopedData and SignedAndEnvelopedData; for the
					// latter the signer infos are left untouched and only the content is
					// recovered.
					ASN1Sequence eci = encryptedContentInfo();
					// iv is used only when the algorithm parameters carry no IV.
					Mechanism mech = symMech(eci.getObjectAt(1), iv);
					// encryptedContent is [0] IMPLICIT, so the tagged object is read with explicit
					// set to false.
					byte[] enc = ASN1OctetString.getInstance(
							(ASN1TaggedObject) eci.getObjectAt(2), false).getOctets();
					// The key type comes from the mechanism name, e.g. AES/CBC/PKCS7Padding gives
					// AES.
					return session.decrypt(mech, new JKey(symKeyType(mech), key), enc);
				}
			}
		}
		// Also reached when recs is empty.
		throw new PKIException("8217", "No recipient matches the given certificates");
	}

	// =========== helpers =============//

	private SignerInfo signerInfo(Mechanism mech, JKey prvKey, X509Cert cert, byte[] data) throws PKIException {
		// The digest mechanism is derived from the sign mechanism so the messageDigest attribute
		// and the digestAlgorithm field name the same algorithm.
		Mechanism digMech = Mechanism.signMech2DigMech(mech);
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		// contentType names the data type of the current OID family, since the signed content here
		// is plain data.
		attrs.add(new Attribute(new ASN1ObjectIdentifier(OID_CONTENT_TYPE), new DERSet(oid(1))));
		// Signing time is the current clock as UTCTime, so two runs over the same data give
		// different attributes and signatures.
		attrs.add(new Attribute(new ASN1ObjectIdentifier(OID_SIGNING_TIME), new DERSet(new DERUTCTime(new Date()))));
		attrs.add(new Attribute(new ASN1ObjectIdentifier(OID_MESSAGE_DIGEST),
				new DERSet(new DEROctetString(session.digest(digMech, data)))));
		DERSet auth = new DERSet(attrs);
		// The signature covers the DER SET of attributes, not the data itself; the data enters
		// only through the messageDigest attribute.
		byte[] sign = session.sign(mech, prvKey, encode(auth));
		if (sign == null) {
			throw new PKIException("8213", "Generated P7 structure failed");
		}
		return new SignerInfo(new ASN1Integer(1), issuerAndSerial(cert),
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid(digMech.getMechanismType()))),
				auth, signAlg(cert), new DEROctetString(sign), null);
	}

	private DERSet recipientInfos(JKey symKey, X509Cert[] recCerts, Mechanism[] recMechs) throws PKIException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < recCerts.length; i++) {
			X509Cert cert = recCerts[i];
			// The key type decides both the default transport mechanism and the algorithm
			// identifier written.
			boolean sm2 = cert.getPublicKey().getKeyType().startsWith("SM2");
			// recMechs may be null or shorter than recCerts; missing or null entries fall back to
			// the default, but an override does not change the identifier written.
			Mechanism m = recMechs != null && recMechs.length > i && recMechs[i] != null ? recMechs[i]
					: new Mechanism(sm2 ? "SM2_RAW" : "RSA/ECB/PKCS1PADDING");
			ASN1EncodableVector ri = new ASN1EncodableVector();
			ri.add(new ASN1Integer(0));
			ri.add(issuerAndSerial(cert));
			ri.add(sm2 ? new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_SM2_ENC))
					: new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_RSA), DERNull.INSTANCE));
			// The raw content-key bytes are encrypted under each recipient certificate's public
			// key.
			ri.add(new DEROctetString(session.encrypt(m, cert.getPublicKey(), symKey.getKey())));
			v.add(new DERSequence(ri));
		}
		return new DERSet(v);
	}

	private DERSequence encryptedContent(JKey symKey, Mechanism mech, byte[] data) throws PKIException {
		// Case-insensitive lookup in SYM_ALGS; an unlisted mechanism throws 8150 before anything
		// is encrypted.
		String[] alg = symAlg(mech.getMechanismType());
		AlgorithmIdentifier algId;
		// For IV modes the mechanism's parameter must be a CBCParam, whose IV is written as an
		// OCTET STRING parameter for the receiver; ECB modes write no parameters.
		if ("1".equals(alg[2])) {
			algId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(alg[1]),
					new DEROctetString(((CBCParam) mech.getParam()).getIv()));
		} else {
			algId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(alg[1]));
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(oid(1));
		v.add(algId);
		v.add(new DERTaggedObject(false, 0, new DEROctetString(session.encrypt(mech, symKey, data))));
		return new DERSequence(v);
	}

	/**
	 * Reverse of symAlg: maps an AlgorithmIdentifier back to a mechanism name by OID, e.g.
	 * 1.2.156.10197.1.104.2 gives SM4_CBC with a CBCParam.
	 */
	private static Mechanism symMech(ASN1Encodable algObj, Object iv) throws PKIException {
		AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(algObj);
		for (String[] a : SYM_ALGS) {
			if (a[1].equals(alg.getAlgorithm().getId())) {
				Mechanism m = new Mechanism(a[0]);
				if ("1".equals(a[2])) {
					CBCParam cbc = new CBCParam();
					// The IV stored in the parameters wins; the caller's iv, which must be a byte
					// array or null, is only a fallback.
					cbc.setIv(alg.getParameters() != null
							? ASN1OctetString.getInstance(alg.getParameters()).getOctets() : (byte[]) iv);
					m.setParam(cbc);
				}
				return m;
			}
		}
		throw new PKIException("8150", "Unsupported symmetric algorithm: " + alg.getAlgorithm().getId());
	}

	private static String[] symAlg(String mechType) throws PKIException {
		for (String[] a : SYM_ALGS) {
			if (a[0].equalsIgnoreCase(mechType)) {
				return a;
			}
		}
		throw new PKIException("8150", "Unsupported symmetric algorithm: " + mechType);
	}

	private static String symKeyType(Mechanism mech) {
		String t = mech.getMechanismType();
		// Names reaching here come from SYM_ALGS, each starting with SM4 or containing a slash;
		// e.g. DESede/ECB/PKCS7Padding gives DESede. A name with neither would make indexOf return
		// -1 and substring throw.
		return t.startsWith("SM4") ? "SM4" : t.substring(0, t.indexOf('/'));
	}

	private static String digestOid(String digest) {
		// Entries of PKCS7SignedData.DIGESTS are read as name at index 0 and OID at index 1.
		for (String[] d : PKCS7SignedData.DIGESTS) {
			if (d[0].equalsIgnoreCase(digest)) {
				return d[1];
			}
		}
		throw new IllegalArgumentException("Unsupported digest algorithm: " + digest);
	}

	private static AlgorithmIdentifier signAlg(X509Cert cert) throws PKIException {
		String keyType = cert.getPublicKey().getKeyType();
		// Chosen from the certificate's key type prefix, not from the sign mechanism; any type
		// other than SM2, RSA or DSA gets OID_ECDSA_SHA1.
		if (keyType.startsWith("SM2")) {
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_SM2_SIGN));
		}
		if (keyType.startsWith("RSA")) {
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_RSA), DERNull.INSTANCE);
		}
		if (keyType.startsWith("DSA")) {
			return new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_DSA));
		}
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier(OID_ECDSA_SHA1));
	}

	private static IssuerAndSerialNumber issuerAndSerial(X509Cert cert) throws PKIException {
		// The issuer name moves from the project's ASN.1 class to BouncyCastle's X500Name through
		// its DER bytes.
		return new IssuerAndSerialNumber(X500Name.getInstance(Parser.writeDERObj2Bytes(cert.getX509NameIssuer())),
				cert.getSerialNumber());
	}

	private X509Cert findCert(SignerInfo si, X509Cert[] certs, SignedData sd) throws PKIException {
		for (int i = 0; certs != null && i < certs.length; i++) {
			if (PKCS7SignedData.matches(si.getIssuerAndSerialNumber(), certs[i])) {
				return certs[i];
			}
		}
		// Embedded certificates are decoded afresh on every lookup.
		for (int i = 0; sd.getCertificates() != null && i < sd.getCertificates().size(); i++) {
			X509Cert c = new X509Cert(encode(sd.getCertificates().getObjectAt(i)));
			if (PKCS7SignedData.matches(si.getIssuerAndSerialNumber(), c)) {
				return c;
			}
		}
		throw new PKIException("8216", "The parameter is incomplete,no cert to verify.");
	}

	private SignedData signedData() throws PKIException {
		// Guards every signed-data reader: load must have succeeded on type 2.
		if (info == null || type != 2) {
			throw new PKIException("8216", "The parameter is incomplete, p7 is not signData.");
		}
		return SignedData.getInstance(info.getContent());
	}

	private static byte[] content(SignedData sd) {
		ASN1Encodable c = sd.getContentInfo().getContent();
		// Null means a detached signature.
		return c == null ? null : ASN1OctetString.getInstance(c).getOctets();
	}

	// EnvelopedData or SignedAndEnvelopedData
	private ASN1Sequence envelope() throws PKIException {
		// Only types 3 and 4 pass; both keep recipient infos at index 1.
		if (info == null || (type != 3 && type != 4)) {
			throw new PKIException("8216", "The parameter is incomplete, p7 is not envelopedData.");
		}
		return ASN1Sequence.getInstance(info.getContent());
	}

	private ASN1Sequence encryptedContentInfo() throws PKIException {
		ASN1Sequence env = envelope();
		// EnvelopedData holds version, recipientInfos, encryptedContentInfo, hence index 2;
		// SignedAndEnvelopedData has digestAlgorithms before it, hence index 3.
		return ASN1Sequence.getInstance(env.getObjectAt(type == 3 ? 2 : 3));
	}

	private ASN1ObjectIdentifier oid(int t) {
		// Indexed as in STD_TYPES, e.g. oid(2) is the signed-data OID of the current family.
		return new ASN1ObjectIdentifier((isSMP7 ? GM_TYPES : STD_TYPES)[t]);
	}

	private static ASN1Primitive bc(cn.com.talvevo.ida.util.pki.asn1.DEREncodable obj) throws PKIException {
		try {
			// Bridges the project's ASN.1 objects into BouncyCastle primitives via their DER
			// bytes.
			return ASN1Primitive.fromByteArray(Parser.writeDERObj2Bytes(obj));
		} catch (IOException e) {
			throw new PKIException("8214", "Load P7 data failed", e);
		}
	}

	private static DERObject[] vendor(ASN1Set set) throws PKIException {
		if (set == null) {
			// Keeps an absent attribute set as null rather than an empty array.
			return null;
		}
		DERObject[] rv = new DERObject[set.size()];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = Parser.writeBytes2DERObj(encode(set.getObjectAt(i)));
		}
		return rv;
	}

	static byte[] encode(ASN1Encodable obj) throws PKIException {
		try {
			// Package-visible DER encoder; an I/O failure becomes PKIException 8213.
			return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new PKIException("8213", "Generated P7 structure failed", e);
		}
	}
}
