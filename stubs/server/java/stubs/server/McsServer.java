// Stand-in server (test sources only) for the certificate gateway (MCS) JSON protocol:
// https://<host>:50625/api/mcs/v1/<name>, and its XML variant (POST /<SERVICE> with a Service-Type header). It keeps apply codes and issued certificates in memory and
// issues real SM2 (or RSA) certificates for the PKCS#10 it receives, signed by its own CA made at start.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.CollectionStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The certificate gateway stand-in, with accessors for test code. */
public final class McsServer implements HttpHandler {
	public static final int PORT = 50625;
	/** The transport tag of the toolkit's body cipher (NetPropertiesUtil.ENC_TAG, empty in the app). */
	static final String TAG = System.getProperty("stubs.mcs.tag", "");
	private static final String PREFIX = "/api/mcs/v1/";
	private static final long DAY = 24L * 3600 * 1000;
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Function<JSONObject, JSONObject>> routes = new HashMap<>();
	private final Map<String, JSONObject> applies = new LinkedHashMap<>();
	private final List<Issued> issued = new ArrayList<>();
	private final Map<BigInteger, String> randoms = new HashMap<>();
	private final Ca sm2Ca;
	private Ca rsaCa;

	/** A gateway refusal: errCode and message. */
	private static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	/** A CA key and its self-signed certificate. */
	private static final class Ca {
		final KeyPair key;
		final X509CertificateHolder cert;
		final String sigAlg;

		Ca(KeyPair key, X509CertificateHolder cert, String sigAlg) {
			this.key = key;
			this.cert = cert;
			this.sigAlg = sigAlg;
		}
	}

	/** One issued certificate, the CA that signed it, and its status (Use, Revoke, Hold). */
	private static final class Issued {
		final X509CertificateHolder cert;
		final Ca ca;
		final String uniqueSign;
		final String name;
		final String certType;
		String status = "Use";

		Issued(X509CertificateHolder cert, Ca ca, String uniqueSign, String name, String certType) {
			this.cert = cert;
			this.ca = ca;
			this.uniqueSign = uniqueSign;
			this.name = name;
			this.certType = certType;
		}

		String sn() {
			return sn(cert.getSerialNumber());
		}

		static String sn(BigInteger serial) {
			return HexFormat.of().withUpperCase().formatHex(serial.toByteArray());
		}
	}

	McsServer() throws IOException {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
			g.initialize(new ECGenParameterSpec("sm2p256v1"), random);
			sm2Ca = ca(g.generateKeyPair(), "SM3withSM2", "Stand-in SM2 CA");
		} catch (Exception e) {
			throw new IOException("stand-in CA setup failed", e);
		}
		routes.put("cert_apply", this::certApply);
		routes.put("archive_identifier", this::certApply);
		routes.put("get_cert_apply", this::getCertApply);
		routes.put("cert_query_by_uniqueSign", this::query);
		routes.put("cert_make_by_identifier", this::makeByIdentifier);
		routes.put("cert_apply_and_down", b -> {
			String name = userMap(b).getString("name");
			return certReply(issue(need(b, "p10"), need(b, "uniqueSign"), name == null ? "" : name,
					b.getString("certType")));
		});
		routes.put("get_random", this::getRandom);
		routes.put("cert_update_apply_and_down", this::updateApplyAndDown);
		routes.put("cert_status_update", this::statusUpdate);
	}

	// ---- accessors for test code

	/** The status (Use, Revoke, Hold) of the certificate with this serial (upper-case hex), or null. */
	public synchronized String certStatus(String certSn) {
		Issued c = find(certSn);
		return c == null ? null : c.status;
	}

	/** Serials (upper-case hex) of the certificates issued for uniqueSign, newest first. */
	public synchronized List<String> certSerials(String uniqueSign) {
		return mine(uniqueSign, null, null).stream().map(Issued::sn).collect(Collectors.toList());
	}

	/**
	 * The content signed by a Base64 PKCS#7 whose certificate this gateway issued and holds in use; the
	 * signature is checked (the API stand-in verifies the app's signed file hashes with it).
	 */
	public synchronized String signedContent(String signData) {
		byte[][] content = new byte[1][];
		signer(signData, content);
		return new String(content[0], StandardCharsets.UTF_8);
	}

	/**
	 * Issues a certificate for a P10 as cert_apply_and_down does and gives its certs-only PKCS#7 (Base64);
	 * the UIAS stand-in issues its certificates with it. A refusal is a RuntimeException with the reason.
	 */
	synchronized String issueP7b(String p10, String uniqueSign, String name) {
		return certReply(issue(p10, uniqueSign, name, null)).getString("p7b");
	}

	// ---- transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] raw = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		if (!path.startsWith(PREFIX) && gateway(ex, path.substring(1), raw)) {
			return;
		}
		Function<JSONObject, JSONObject> route = path.startsWith(PREFIX) ? routes.get(path.substring(PREFIX.length())) : null;
		if (route == null) {
			Http.send(ex, 404, "application/json;charset=UTF-8",
					Http.toJson(errorReply("9", "服务不存在")).getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean encrypted = false;
		JSONObject reply;
		try {
			JSONObject body = JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
			if (body == null) {
				throw new Fail("9", "请求为空");
			}
			// The toolkit's optional transport cipher: {"data": Base64(EncDataUtil.encData(json, tag))}.
			if (body.size() == 1 && body.get("data") instanceof String) {
				body = JSON.parseObject(new String(decrypt(Base64.getMimeDecoder().decode(body.getString("data"))),
						StandardCharsets.UTF_8));
				encrypted = true;
			}
			synchronized (this) {
				reply = route.apply(body);
			}
		} catch (Fail e) {
			reply = errorReply(e.code, e.getMessage());
		} catch (RuntimeException e) {
			reply = errorReply("9", "请求无法处理: " + e);
		}
		String json = Http.toJson(reply);
		if (encrypted) {
			JSONObject wrap = new JSONObject();
			wrap.put("data", Base64.getEncoder().encodeToString(encrypt(json.getBytes(StandardCharsets.UTF_8))));
			json = wrap.toJSONString();
		}
		Http.send(ex, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	// ---- services

	/** cert_apply / archive_identifier: records an application and makes its apply code (the "SMS" code). */
	private JSONObject certApply(JSONObject b) {
		String uniqueSign = need(b, "uniqueSign");
		String name = userMap(b).getString("name");
		if (name == null || name.isEmpty()) {
			List<Issued> old = mine(uniqueSign, null, null);
			if (old.isEmpty()) {
				throw new Fail("2", "缺少证书主题名称(userMap.name)");
			}
			name = old.get(0).name;
		}
		String oldSn = b.getString("oldDoubleCertSn");
		if (oldSn != null && !oldSn.isEmpty()) {
			Issued old = find(oldSn);
			if (old == null || !old.uniqueSign.equals(uniqueSign)) {
				throw new Fail("3", "原证书不存在");
			}
		}
		JSONObject a = new JSONObject(true);
		a.put("identifier", String.format("%012d", random.nextLong() & 0xFFFFFFFFFFL));
		a.put("uniqueSign", uniqueSign);
		a.put("certType", b.getString("certType"));
		a.put("name", name);
		a.put("telNumber", b.getString("telNumber"));
		a.put("deviceId", b.getString("deviceId"));
		a.put("oldCertSn", oldSn);
		applies.put(a.getString("identifier"), a);
		return okReply();
	}

	/** get_cert_apply: the open apply codes of uniqueSign, newest first. */
	private JSONObject getCertApply(JSONObject b) {
		String uniqueSign = need(b, "uniqueSign");
		String certType = b.getString("certType");
		List<JSONObject> data = new ArrayList<>();
		for (JSONObject a : applies.values()) {
			if (a.getString("uniqueSign").equals(uniqueSign) && (certType == null || certType.equals(a.getString("certType")))) {
				JSONObject o = new JSONObject(true);
				o.put("identifier", a.getString("identifier"));
				data.add(0, o);
			}
		}
		JSONObject reply = okReply();
		reply.put("data", data);
		return reply;
	}

	/** cert_query_by_uniqueSign: the certificates of uniqueSign (and userMap.name), newest first. */
	private JSONObject query(JSONObject b) {
		List<Issued> certs = mine(need(b, "uniqueSign"), b.getString("certType"), userMap(b).getString("name"));
		if (certs.isEmpty()) {
			throw new Fail("1", "未查询到证书");
		}
		List<JSONObject> data = new ArrayList<>();
		for (Issued c : certs) {
			JSONObject info = new JSONObject(true);
			info.put("certStatus", c.status);
			info.put("certSN", c.sn());
			// One certificate per application (no encryption certificate): the "double" serial is the same.
			info.put("doublecertsn", c.sn());
			JSONObject o = new JSONObject(true);
			o.put("certInfo", info);
			data.add(o);
		}
		JSONObject reply = okReply();
		reply.put("data", data);
		return reply;
	}

	/** cert_make_by_identifier: issues the certificate of an open application for the P10. */
	private JSONObject makeByIdentifier(JSONObject b) {
		JSONObject a = applies.get(need(b, "identifier"));
		if (a == null) {
			throw new Fail("4", "申请码不存在或已使用");
		}
		Issued c = issue(need(b, "p10"), a.getString("uniqueSign"), a.getString("name"), a.getString("certType"));
		applies.remove(a.getString("identifier"));
		JSONObject reply = certReply(c);
		if (a.getString("oldCertSn") != null) {
			reply.put("oldCertSn", a.getString("oldCertSn"));
		}
		return reply;
	}

	private JSONObject getRandom(JSONObject b) {
		Issued c = find(need(b, "certSn"));
		if (c == null || !"Use".equals(c.status)) {
			throw new Fail("5", "证书不存在或不可用");
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String r = HexFormat.of().formatHex(bytes);
		randoms.put(c.cert.getSerialNumber(), r);
		JSONObject reply = okReply();
		reply.put("random", r);
		return reply;
	}

	/** cert_update_apply_and_down: the old certificate signs the random; a new one with its subject replaces it. */
	private JSONObject updateApplyAndDown(JSONObject b) {
		Issued old = signer(need(b, "signData"));
		Issued c = issue(need(b, "p10"), old.uniqueSign, old.name, old.certType);
		old.status = "Revoke";
		JSONObject reply = certReply(c);
		reply.put("oldCertSn", old.sn());
		return reply;
	}

	/** cert_status_update: by serial (certRevoke) or by a signature of the random (certStatusChange). */
	private JSONObject statusUpdate(JSONObject b) {
		Issued c = b.containsKey("signData") ? signer(b.getString("signData")) : find(need(b, "certSn"));
		if (c == null) {
			throw new Fail("5", "证书不存在");
		}
		String type = need(b, "type").toLowerCase();
		String status = type.contains("revoke") ? "Revoke" : type.contains("unhold") || type.contains("unfreeze")
				|| type.contains("use") ? "Use" : type.contains("hold") || type.contains("freeze") ? "Hold" : null;
		if (status == null) {
			throw new Fail("6", "不支持的状态变更类型: " + b.getString("type"));
		}
		if ("Revoke".equals(c.status)) {
			throw new Fail("7", "证书已注销");
		}
		c.status = status;
		return okReply();
	}

	// ---- the CA

	private Issued issue(String p10Text, String uniqueSign, String name, String certType) {
		if (name.isEmpty()) {
			throw new Fail("2", "缺少证书主题名称(userMap.name)");
		}
		try {
			String b64 = p10Text.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
			PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.getDecoder().decode(b64));
			SubjectPublicKeyInfo spki = p10.getSubjectPublicKeyInfo();
			boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(spki.getAlgorithm().getAlgorithm());
			if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(publicKey(spki, BC)))) {
				throw new Fail("8", "P10签名验证失败");
			}
			Ca ca = rsa ? rsaCa() : sm2Ca;
			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name)
					.addRDN(BCStyle.T, uniqueSign).addRDN(BCStyle.C, "CN").build();
			long now = System.currentTimeMillis();
			X509v3CertificateBuilder cb = new X509v3CertificateBuilder(ca.cert.getSubject(),
					new BigInteger(63, random).setBit(56), new Date(now - 60000), new Date(now + 365 * DAY), subject, spki);
			cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
			cb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			Issued c = new Issued(cb.build(new JcaContentSignerBuilder(ca.sigAlg).setProvider(BC).build(ca.key.getPrivate())),
					ca, uniqueSign, name, certType);
			issued.add(c);
			return c;
		} catch (Fail e) {
			throw e;
		} catch (Exception e) {
			throw new Fail("8", "P10无法处理: " + e.getMessage());
		}
	}

	private Ca ca(KeyPair key, String sigAlg, String cn) throws Exception {
		X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).addRDN(BCStyle.C, "CN").build();
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder cb = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - DAY),
				new Date(now + 3650 * DAY), name, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
		cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		cb.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return new Ca(key, cb.build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(key.getPrivate())), sigAlg);
	}

	private Ca rsaCa() throws Exception {
		if (rsaCa == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
			g.initialize(2048, random);
			rsaCa = ca(g.generateKeyPair(), "SHA256withRSA", "Stand-in RSA CA");
		}
		return rsaCa;
	}

	/** The reply with the certificate and its CA as a certs-only PKCS#7 (Base64 DER) in p7b. */
	private JSONObject certReply(Issued c) {
		try {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addCertificates(new CollectionStore<>(List.of(c.cert, c.ca.cert)));
			JSONObject reply = okReply();
			reply.put("p7b", Base64.getEncoder().encodeToString(g.generate(new CMSAbsentContent()).toASN1Structure()
					.getEncoded(ASN1Encoding.DL)));
			reply.put("doubleP7b", "");
			return reply;
		} catch (Exception e) {
			throw new Fail("9", "证书打包失败: " + e.getMessage());
		}
	}

	/** A JCA key for an SM2 (EC, or the bare SM2 algorithm OID) or RSA public key (the IAM stand-in's too). */
	static PublicKey publicKey(SubjectPublicKeyInfo spki, Provider provider) throws Exception {
		ASN1ObjectIdentifier alg = spki.getAlgorithm().getAlgorithm();
		if (PKCSObjectIdentifiers.rsaEncryption.equals(alg)) {
			return KeyFactory.getInstance("RSA", provider).generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
		}
		if (!X9ObjectIdentifiers.id_ecPublicKey.equals(alg)) {
			spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
					GMObjectIdentifiers.sm2p256v1), spki.getPublicKeyData().getBytes());
		}
		return KeyFactory.getInstance("EC", provider).generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
	}

	/**
	 * The issued certificate that signed signData (Base64 PKCS#7, attached content = a random this server
	 * gave for that certificate); the signature is checked, and the random is used up.
	 */
	private Issued signer(String signData) {
		return signer(signData, null);
	}

	/** As signer(signData), for the API stand-in: no random; the signed content goes to out[0]. */
	private Issued signer(String signData, byte[][] out) {
		try {
			ContentInfo ci = ContentInfo.getInstance(Base64.getMimeDecoder().decode(signData));
			SignedData sd = SignedData.getInstance(ci.getContent());
			SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			BigInteger serial = sd.getCertificates() != null && sd.getCertificates().size() > 0
					? Certificate.getInstance(sd.getCertificates().getObjectAt(0)).getSerialNumber().getValue()
					: IssuerAndSerialNumber.getInstance(si.getSID().getId()).getSerialNumber().getValue();
			Issued c = find(Issued.sn(serial));
			if (c == null) {
				throw new Fail("5", "签名证书不存在");
			}
			byte[] content = ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets();
			String digest = new DefaultAlgorithmNameFinder().getAlgorithmName(si.getDigestAlgorithm().getAlgorithm())
					.replace("-", "");
			byte[] signed = content;
			if (si.getAuthenticatedAttributes() != null) {
				signed = si.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
				Attribute md = new org.bouncycastle.asn1.cms.AttributeTable(si.getAuthenticatedAttributes())
						.get(CMSAttributes.messageDigest);
				byte[] want = ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0)).getOctets();
				if (!Arrays.equals(want, MessageDigest.getInstance(digest, BC).digest(content))) {
					throw new Fail("8", "签名验证失败");
				}
			}
			boolean sm2 = "SM3withSM2".equals(c.ca.sigAlg);
			Signature sig = Signature.getInstance(sm2 ? "SM3withSM2" : digest + "withRSA", BC);
			sig.initVerify(publicKey(c.cert.getSubjectPublicKeyInfo(), BC));
			sig.update(signed);
			if (!sig.verify(si.getEncryptedDigest().getOctets())) {
				throw new Fail("8", "签名验证失败");
			}
			if (out != null) {
				out[0] = content;
			} else if (!new String(content, StandardCharsets.UTF_8).equals(randoms.remove(c.cert.getSerialNumber()))) {
				throw new Fail("8", "随机数无效");
			}
			if (!"Use".equals(c.status)) {
				throw new Fail("5", "证书不可用");
			}
			return c;
		} catch (Fail e) {
			throw e;
		} catch (Exception e) {
			throw new Fail("8", "签名数据无法处理: " + e.getMessage());
		}
	}

	// ---- state helpers

	private Issued find(String certSn) {
		BigInteger sn;
		try {
			sn = new BigInteger(certSn.trim(), 16);
		} catch (NumberFormatException e) {
			return null;
		}
		return issued.stream().filter(c -> c.cert.getSerialNumber().equals(sn)).findFirst().orElse(null);
	}

	private List<Issued> mine(String uniqueSign, String certType, String name) {
		List<Issued> out = new ArrayList<>();
		for (Issued c : issued) {
			if (c.uniqueSign.equals(uniqueSign) && (certType == null || c.certType == null || certType.equals(c.certType))
					&& (name == null || name.equals(c.name))) {
				out.add(0, c);
			}
		}
		return out;
	}

	private static JSONObject userMap(JSONObject b) {
		JSONObject m = b.getJSONObject("userMap");
		return m == null ? new JSONObject() : m;
	}

	private static String need(JSONObject b, String field) {
		String v = b.getString(field);
		if (v == null || v.isEmpty()) {
			throw new Fail("2", "缺少参数" + field);
		}
		return v;
	}

	private static JSONObject okReply() {
		return errorReply("0", "");
	}

	private static JSONObject errorReply(String code, String message) {
		JSONObject o = new JSONObject(true);
		o.put("errCode", code);
		o.put("message", message);
		return o;
	}

	// ---- the XML gateway protocol (the toolkit's CertUrlUtil.JSONMODEL_PATH empty): POST /<SERVICE>, the Service-Type
	// header picks the service, the request's elements (userMap key/value pairs) are the JSON services' fields.

	/** Answers an XML gateway request with the JSON service it stands for; false if the path names none. */
	private boolean gateway(HttpExchange ex, String service, byte[] raw) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Service-Type");
		String name = "GETRANDOM".equals(service) ? "get_random"
				: "CERTMAKEBYIDENTIFIER".equals(service) ? "ACHIEVEIDENTIFIER".equals(type) || "APPLYUSERCERT".equals(type)
						? "cert_apply" : "cert_make_by_identifier"
				: "CERTUPDATE".equals(service) ? "UpdateCertStatus".equals(type) ? "cert_status_update"
						: "cert_update_apply_and_down" : null;
		if (name == null) {
			return false;
		}
		String root = "Response";
		JSONObject reply;
		try {
			Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(raw))
					.getDocumentElement();
			root = req.getTagName().replace("Request", "Response");
			JSONObject body = new JSONObject();
			JSONObject userMap = new JSONObject();
			for (Node n = req.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "userMap".equals(n.getNodeName())) {
					Element e = (Element) n;
					userMap.put(e.getElementsByTagName("key").item(0).getTextContent().trim(),
							e.getElementsByTagName("value").item(0).getTextContent().trim());
				} else if (n instanceof Element && !"head".equals(n.getNodeName())) {
					body.put(n.getNodeName(), n.getTextContent().trim());
				}
			}
			body.put("userMap", userMap);
			synchronized (this) {
				reply = routes.get(name).apply(body);
			}
		} catch (Fail e) {
			reply = errorReply(e.code, e.getMessage());
		} catch (Exception e) {
			reply = errorReply("9", "请求无法处理: " + e);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + "><head><errorCode>"
				+ reply.getString("errCode") + "</errorCode><errorMsg>" + xmlText(reply.getString("message"))
				+ "</errorMsg></head>");
		for (Map.Entry<String, Object> e : reply.entrySet()) {
			if (e.getValue() instanceof String && !"errCode".equals(e.getKey()) && !"message".equals(e.getKey())) {
				xml.append('<').append(e.getKey()).append('>').append(xmlText((String) e.getValue())).append("</")
						.append(e.getKey()).append('>');
			}
		}
		xml.append("</").append(root).append('>');
		Http.send(ex, 200, "application/xml;charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static String xmlText(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The newest open apply code of uniqueSign (the gateway sends it to the applicant by SMS), or null. */
	public synchronized String applyCode(String uniqueSign) {
		String code = null;
		for (JSONObject a : applies.values()) {
			if (a.getString("uniqueSign").equals(uniqueSign)) {
				code = a.getString("identifier");
			}
		}
		return code;
	}

	// ---- the toolkit's body cipher (EncUtil / EncDataUtil / ida CipherOutputStream), server side

	/** [len][len random bytes][SM4-ECB(key = SM3(header)[0..16], data)], XORed with SM3(tag || counter). */
	static byte[] encrypt(byte[] plain) {
		SecureRandom r = new SecureRandom();
		byte[] header = new byte[r.nextInt() & 0xff];
		r.nextBytes(header);
		byte[] enc = sm4(true, header, plain);
		byte[] out = new byte[1 + header.length + enc.length];
		out[0] = (byte) header.length;
		System.arraycopy(header, 0, out, 1, header.length);
		System.arraycopy(enc, 0, out, 1 + header.length, enc.length);
		return keystream(out);
	}

	static byte[] decrypt(byte[] data) {
		byte[] in = keystream(data);
		int len = in[0] & 0xff;
		return sm4(false, Arrays.copyOfRange(in, 1, 1 + len), Arrays.copyOfRange(in, 1 + len, in.length));
	}

	private static byte[] sm4(boolean encrypt, byte[] header, byte[] data) {
		SM3Digest d = new SM3Digest();
		byte[] dig = new byte[32];
		d.update(header, 0, header.length);
		d.doFinal(dig, 0);
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		c.init(encrypt, new KeyParameter(Arrays.copyOf(dig, 16)));
		byte[] out = new byte[c.getOutputSize(data.length)];
		try {
			int n = c.processBytes(data, 0, data.length, out, 0);
			n += c.doFinal(out, n);
			return Arrays.copyOf(out, n);
		} catch (Exception e) {
			throw new Fail("9", "报文解密失败");
		}
	}

	private static byte[] keystream(byte[] in) {
		byte[] label = TAG.getBytes();
		byte[] out = new byte[in.length];
		byte[] block = new byte[32];
		for (int i = 0; i < in.length; i++) {
			if (i % 32 == 0) {
				int counter = i / 32 + 1;
				SM3Digest d = new SM3Digest();
				d.update(label, 0, label.length);
				d.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter},
						0, 4);
				d.doFinal(block, 0);
			}
			out[i] = (byte) (in[i] ^ block[i % 32]);
		}
		return out;
	}
}
