/*
 * Reads a PKCS#7 signed-data structure and, after checking one signer's signature against a given
 * certificate, hands back the embedded content. Callers must call load first, which accepts DER,
 * Base64 or PEM input and keeps the parsed SignedData; getContent then reuses that state. For each
 * signer, getContent uses matches to find the signer issued for the certificate and verifySigner
 * to check it. verifySigner maps the digest OID through DIGESTS and picks a signing mechanism from
 * the certificate's key type before calling the Session. The static helpers and OID constants are
 * package-visible so other PKCS#7 code can share them.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;

import java.security.MessageDigest;

/**
 * PKCS#7 签名数据（SignedData，含国密 OID 形式）的读取：用给定证书验证签名者的签名，
 * 通过后取出被签名的原文。License 校验用它对 License 数据验签。
 */
public class PKCS7SignedData {

	/**
	 * Performs the digest and signature-verification operations; it is supplied by the caller and
	 * never replaced.
	 */
	private final Session session;

	/**
	 * Stays null until load succeeds, and getContent checks for that null before doing anything
	 * else.
	 */
	private SignedData signedData;

	public PKCS7SignedData(Session session) {
		this.session = session;
	}

	/**
	 * 读入 PKCS#7 签名数据（DER、BASE64 或 PEM）
	 * @throws PKIException 不是签名数据
	 */
	public void load(byte[] data) throws PKIException {
		try {
			// Input is normalised to DER first, so PEM armour and Base64 text are parsed the same
			// way as raw DER.
			ContentInfo info = ContentInfo.getInstance(der(data));
			String type = info.getContentType().getId();
			// Both the standard signed-data OID and the GM signed-data OID are accepted, and any
			// other content type is rejected with code 8214.
			if (!OID_SIGNED_DATA.equals(type) && !OID_GM_SIGNED_DATA.equals(type)) {
				throw new PKIException("8214", "P7 data is not signed data: " + type);
			}
			signedData = SignedData.getInstance(info.getContent());
		} catch (PKIException e) {
			// An error this method raised itself is rethrown as it is, so the generic catch below
			// does not wrap it again and lose its message.
			throw e;
		} catch (Exception e) {
			throw new PKIException("8214", "Load P7 data failed", e);
		}
	}

	/**
	 * 用证书验证签名，通过后返回原文
	 * @param cert 签名者证书
	 * @return 被签名的原文
	 * @throws PKIException 没有该证书的签名者或验签未通过
	 */
	public byte[] getContent(X509Cert cert) throws PKIException {
		if (signedData == null) {
			throw new PKIException("8216", "The parameter is incomplete, load p7 data error.");
		}
		// Only attached signatures are supported: when the content is not embedded, this throws
		// instead of asking for it from outside.
		ASN1Encodable c = signedData.getContentInfo().getContent();
		if (c == null) {
			throw new PKIException("8216", "P7 data carries no content");
		}
		byte[] content = ASN1OctetString.getInstance(c).getOctets();
		ASN1Set infos = signedData.getSignerInfos();
		for (int i = 0; i < infos.size(); i++) {
			SignerInfo info = SignerInfo.getInstance(infos.getObjectAt(i));
			// The first signer whose issuer and serial match decides the outcome; if its check
			// fails, the method throws instead of trying later signers.
			if (matches(info.getIssuerAndSerialNumber(), cert)) {
				if (verifySigner(session, info, content, cert)) {
					return content;
				}
				throw new PKIException("8215", "Verify P7 signature failed");
			}
		}
		throw new PKIException("8215", "No signer matches the certificate");
	}

	// ---- helpers shared with PKCS7 ----

	static final String OID_DATA = "1.2.840.113549.1.7.1";
	static final String OID_SIGNED_DATA = "1.2.840.113549.1.7.2";
	static final String OID_GM_SIGNED_DATA = "1.2.156.10197.6.1.4.2.2";

	private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";

	/** {摘要机制名, 摘要OID} */
	static final String[][] DIGESTS = {
			{"SHA1", "1.3.14.3.2.26"},
			{"MD5", "1.2.840.113549.2.5"},
			{"SHA224", "2.16.840.1.101.3.4.2.4"},
			{"SHA256", "2.16.840.1.101.3.4.2.1"},
			{"SHA384", "2.16.840.1.101.3.4.2.2"},
			{"SHA512", "2.16.840.1.101.3.4.2.3"},
			{"SM3", "1.2.156.10197.1.401"},
	};

	/** DER、BASE64 或 PEM 的数据转为 DER */
	static byte[] der(byte[] data) {
		byte[] bs = Parser.decodePem(data);
		return Parser.isBase64Encode(bs) ? Base64.decode(bs) : bs;
	}

	/** 签发者与序列号（签名者或接收者的标识）是否指向该证书 */
	static boolean matches(IssuerAndSerialNumber isn, X509Cert cert) throws PKIException {
		// The serial numbers are compared as BigIntegers, and the certificate's issuer is
		// DER-encoded so that both issuer names are compared as X500Name objects.
		return isn.getCertificateSerialNumber().getValue().equals(cert.getSerialNumber())
				&& X500Name.getInstance(isn.getName()).equals(
						X500Name.getInstance(Parser.writeDERObj2Bytes(cert.getX509NameIssuer())));
	}

	/** 摘要算法OID对应的摘要机制名 */
	static String digestName(String oid) throws PKIException {
		// Linear lookup in DIGESTS; an unknown OID throws 8150, and that error passes up through
		// verifySigner and getContent unchanged.
		for (String[] d : DIGESTS) {
			if (d[1].equals(oid)) {
				return d[0];
			}
		}
		throw new PKIException("8150", "Unsupported digest algorithm: " + oid);
	}

	/** 摘要机制名与签名证书公钥类型对应的签名机制名 */
	static String signMechName(String digest, X509Cert cert) throws PKIException {
		// The mechanism is chosen by the key-type prefix, for example SHA256 with an RSA key gives
		// "SHA256withRSAEncryption", while an SM2 key always gives SM3withSM2Encryption whatever
		// the digest is; any unrecognised key type falls through to ECDSA.
		String keyType = cert.getPublicKey().getKeyType();
		if (keyType.startsWith("SM2")) {
			return "SM3withSM2Encryption";
		}
		if (keyType.startsWith("RSA")) {
			return digest + "withRSAEncryption";
		}
		if (keyType.startsWith("DSA")) {
			return digest + "withDSA";
		}
		return digest + "withECDSA";
	}

	/**
	 * 验证一个签名者：有认证属性时先核对其中的消息摘要，再验证对认证属性（SET）编码的签名；
	 * 没有认证属性时直接验证对原文的签名
	 */
	static boolean verifySigner(Session session, SignerInfo info, byte[] content, X509Cert cert)
			throws PKIException {
		// An unsupported digest OID throws here, before any signature work begins.
		String digest = digestName(info.getDigestAlgorithm().getAlgorithm().getId());
		byte[] signature = info.getEncryptedDigest().getOctets();
		Mechanism mech = new Mechanism(signMechName(digest, cert));
		ASN1Set auths = info.getAuthenticatedAttributes();
		try {
			byte[] signed = content;
			if (auths != null) {
				byte[] md = null;
				// If the messageDigest attribute appears more than once, the last one found is the
				// one used.
				for (int i = 0; i < auths.size(); i++) {
					Attribute a = Attribute.getInstance(auths.getObjectAt(i));
					if (OID_MESSAGE_DIGEST.equals(a.getAttrType().getId())) {
						md = ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
					}
				}
				// When attributes are present, a missing messageDigest attribute or one that
				// differs from the digest of the content makes this return false, which getContent
				// reports as 8215.
				if (content != null
						&& (md == null || !MessageDigest.isEqual(md, session.digest(new Mechanism(digest), content)))) {
					return false;
				}
				// With authenticated attributes, the signature covers the DER encoding of the
				// attribute SET, not the content itself.
				signed = auths.getEncoded(ASN1Encoding.DER);
			}
			return session.verifySign(mech, cert.getPublicKey(), signed, signature);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8215", "Verify P7 signature failed", e);
		}
	}
}
