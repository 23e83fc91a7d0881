// Stand-in server (test sources only) for the SSL-VPN gateway and IAM that the toolkit's AuthAskSupport talks to:
// https://<host>:18443/ (clientAsk, clientAuth, QR scan and authorisation, logout, authcenter/* JSON, selfUser/*,
// pass/*, uap/*). A sign-in service that lets the code run: it keeps users, challenges, QR codes and tokens in
// memory, verifies certificate logins' signatures against the certificate sent and refuses unknown users.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** The gateway/IAM stand-in, with accessors for test code. */
public final class IamServer implements HttpHandler {
	public static final int PORT = 18443;
	/** The one application behind the gateway (the forward proxy's target). */
	private static final String APP_HOST = "app.example";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Set<String> originals = new HashSet<>();
	private final Map<String, Qr> qrCodes = new HashMap<>();
	private final Map<String, User> tokens = new HashMap<>();
	private final Map<String, User> firstAuth = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Map<String, String[]> identifyCodes = new HashMap<>();

	/** A refusal: code and message. */
	private static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message, null, false, false);
			this.code = code;
		}
	}

	private static final class User {
		final String id;
		final String code;
		final String name;
		final String mobile;
		String password;

		User(String id, String code, String name, String mobile, String password) {
			this.id = id;
			this.code = code;
			this.name = name;
			this.mobile = mobile;
			this.password = password;
		}
	}

	/** A QR code shown by a web login: scanned by the phone, then authorised by a signed-in user. */
	private static final class Qr {
		boolean scanned;
		User user;
	}

	IamServer() {
		User u = new User("iam-u1", "zhangsan", "张三", "13800000001", "Iam@1234");
		users.put(u.code, u);
	}

	// ---- accessors for test code

	/** A new QR code as a web login page shows it: "gateway,random,appFlag,time". */
	public synchronized String newQrCode(String appFlag) {
		String r = HexFormat.of().formatHex(bytes(16));
		qrCodes.put(r, new Qr());
		return "iam.example," + r + "," + appFlag + "," + System.currentTimeMillis();
	}

	/** The user code that authorised the QR code, or null. */
	public synchronized String qrUser(String qrCode) {
		Qr q = qrCodes.get(qrCode.split(",")[1]);
		return q == null || q.user == null ? null : q.user.code;
	}

	/** The last SMS code sent to the user (getSMSCode), or null. */
	public synchronized String smsCode(String userCode) {
		return smsCodes.get(userCode);
	}

	/** The last identifying code sent for a password reset of the user (sendIdentifyingCodeApp), or null. */
	public synchronized String identifyingCode(String userId) {
		String[] sent = identifyCodes.get(userId);
		return sent == null ? null : sent[1];
	}

	// ---- transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/", "");
		Map<String, String> query = Http.form(ex.getRequestURI().getRawQuery());
		Headers h = ex.getRequestHeaders();
		boolean xml = !path.startsWith("authcenter/") || path.endsWith("qr_authorization")
				|| path.endsWith("jit_qrcode_scanning") || path.endsWith("logoutService");
		String reply;
		try {
			synchronized (this) {
				reply = route(path, query, h, body);
			}
		} catch (Fail e) {
			reply = xml ? path.endsWith("qr_authorization") ? authorizeReply(e.code, e.getMessage())
					: resultXml(e.code, e.getMessage(), "") : error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			reply = xml ? resultXml("9", "请求无法处理: " + e, "") : error("9", "请求无法处理: " + e);
		}
		if (reply == null) {
			Http.send(ex, 404, "text/plain;charset=UTF-8", "服务不存在".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Http.send(ex, 200, (xml ? "application/xml" : "application/json") + ";charset=UTF-8",
				reply.getBytes(StandardCharsets.UTF_8));
	}

	private String route(String path, Map<String, String> q, Headers h, byte[] body) {
		switch (path) {
		case "clientAsk":
			return askReply();
		case "clientAuth":
			return clientAuth(h);
		case "jit_qrcode_scanning":
		case "authcenter/jit_qrcode_scanning":
			qr(q.get("jit_qrcode")).scanned = true;
			return resultXml("0", "", "");
		case "qr_authorization":
		case "authcenter/qr_authorization":
			return qrAuthorize(body);
		case "jit_client/logoutService":
		case "authcenter/jit_client/logoutService":
			tokens.remove(h.getFirst("token"));
			return resultXml("0", "", "");
		case "authcenter/checkTokenValid":
			user(q.get("access_token"));
			return ok(null).toJSONString();
		case "authcenter/getIds":
			JSONObject id = new JSONObject(true);
			id.put("id", "_2_");
			id.put("original", original());
			JSONObject ids = new JSONObject();
			ids.put("uap_ids", Arrays.asList(id));
			return ok(ids).toJSONString();
		case "authcenter/userFirstAuth":
			String authCode = HexFormat.of().formatHex(bytes(8));
			firstAuth.put(authCode, iamUser(json(body)));
			return ok(authCode).toJSONString();
		case "authcenter/userClientAuth":
		case "authcenter/userSecondAuth":
			return iamAuth(json(body), path.endsWith("Second"));
		case "authcenter/getSMSCode":
			User s = known(json(body).getString("sms_name"));
			smsCodes.put(s.code, String.format("%06d", random.nextInt(1000000)));
			return ok("").toJSONString();
		case "authcenter/getMobileAppList":
			user(json(body).getString("token"));
			return ok(JSON.toJSONString(Arrays.asList(app()))).toJSONString();
		case "selfUser/v1/common/queryUserPassInfoByName":
			User p = known(json(body).getString("userName"));
			JSONObject info = new JSONObject(true);
			info.put("userId", p.id);
			info.put("passId", "pass-" + p.id);
			info.put("mobile", p.mobile.substring(0, 3) + "****" + p.mobile.substring(7));
			return ok(info.toJSONString()).toJSONString();
		case "selfUser/v1/common/sendIdentifyingCodeApp":
			JSONObject ir = sealed(json(body));
			identifyCodes.put(byId(ir.getString("userId")).id, new String[] {ir.getString("sessionId"),
					String.format("%06d", random.nextInt(1000000))});
			return ok("").toJSONString();
		case "selfUser/v1/common/updatePwdApp":
			return updatePwd(sealed(json(body)));
		case "pass/v1/addUserPassAPI":
			return addPwd(json(body));
		case "uap/v1/api/app/attr":
			User a = user(q.get("access_token"));
			if (!"oa".equals(q.get("client_id")) || !"oa-secret".equals(q.get("client_secret"))) {
				throw new Fail("3", "应用认证失败");
			}
			JSONObject attr = new JSONObject(true);
			attr.put("userCode", a.code);
			attr.put("name", a.name);
			return ok(attr).toJSONString();
		default:
			return null;
		}
	}

	// ---- gateway (XML)

	private String askReply() {
		String cfg = "<pluginconfig><settings><original val=\"" + original() + "\"/></settings></pluginconfig>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><version>1.0</version>"
				+ "<gateway_name>stand-in gateway</gateway_name><result errorcode=\"0\"/><authplugins>"
				+ "<plugin authmode=\"2\" typeid=\"cert\"><pluginconfig>"
				+ Base64.getEncoder().encodeToString(cfg.getBytes(StandardCharsets.UTF_8))
				+ "</pluginconfig></plugin></authplugins></response>";
	}

	/** clientAuth: a certificate login over a challenge of clientAsk (authmode 2) or of a QR code (11). */
	private String clientAuth(Headers h) {
		String original = h.getFirst("ORIGINAL");
		Qr qr = null;
		if ("11".equals(h.getFirst("authmode"))) {
			qr = qr(original);
		} else if (!"2".equals(h.getFirst("authmode"))) {
			throw new Fail("2", "不支持的认证方式");
		} else if (!originals.remove(original)) {
			throw new Fail("1", "认证原文无效或已使用");
		}
		User u = certUser(h.getFirst("CERTB64"), original, h.getFirst("SIGNDATA"));
		if (qr != null) {
			qr.user = u;
		}
		String token = token(u);
		String attrs = Base64.getEncoder().encodeToString(("userCode:" + u.code).getBytes(StandardCharsets.UTF_8));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result errorcode=\"0\"/><jit_settings>"
				+ "<token val=\"" + token + "\"/><enckey val=\"" + Base64.getEncoder().encodeToString(bytes(16))
				+ "\"/><userid val=\"" + u.id + "\"/><tokenTTL val=\"1800\"/><userAttr val=\"" + u.name + "\"/>"
				+ "<gateway_addr><proxyport port=\"" + PORT + "\"/></gateway_addr></jit_settings><applist>"
				+ "<application appname=\"OA\" appflag=\"oa\" alias=\"oa\" url=\"https://" + APP_HOST + "/oa\" "
				+ "access_type=\"1\" trans_mode=\"0\" protocol_type=\"1\"><attributes>" + attrs + "</attributes>"
				+ "<appaddress><ip start=\"" + APP_HOST + "\" end=\"" + APP_HOST + "\" isdomain=\"1\" realip=\"127.0.0.1\"/>"
				+ "<tcpports><port start=\"80\" end=\"8443\"/></tcpports></appaddress></application></applist></response>";
	}

	/** qr_authorization: a signed-in user (token) confirms a scanned QR code's web login. */
	private String qrAuthorize(byte[] body) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
					.getDocumentElement();
		} catch (Exception e) {
			throw new Fail("9", "报文无法解析");
		}
		User u = user(text(root, "token"));
		Qr qr = qr(text(root, "qrcode"));
		if (!qr.scanned) {
			throw new Fail("4", "二维码未扫描");
		}
		if (qr.user != null) {
			throw new Fail("4", "二维码已使用");
		}
		qr.user = u;
		return authorizeReply("0", "授权成功");
	}

	private static String authorizeReply(String code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuthorizationResponse><code>" + code + "</code><message>"
				+ message + "</message></AuthorizationResponse>";
	}

	private static String resultXml(String code, String message, String more) {
		String result = "0".equals(code) ? "<result errorcode=\"0\"/>"
				: "<result errorcode=\"" + code + "\"><msg>" + message + "</msg></result>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + result + more + "</response>";
	}

	// ---- IAM (JSON)

	private String iamAuth(JSONObject b, boolean second) {
		User u = iamUser(b);
		if (second && firstAuth.remove(b.getString("authCode")) != u) {
			throw new Fail("5", "一次认证无效");
		}
		JSONObject data = new JSONObject(true);
		data.put("token", token(u));
		data.put("tokenTTL", "1800");
		data.put("userId", u.id);
		data.put("userCode", u.code);
		data.put("userAttr", u.name);
		return ok(data).toJSONString();
	}

	/** The user a login request names and proves: certificate (_2_), password (_4_) or SMS code (_5_). */
	private User iamUser(JSONObject b) {
		String mode = b.getString("authmode");
		if ("_2_".equals(mode)) {
			if (!originals.remove(b.getString("original"))) {
				throw new Fail("1", "认证原文无效或已使用");
			}
			return certUser(b.getString("certB64"), b.getString("original"), b.getString("p1SignData"));
		}
		User u = known(b.getString("username"));
		if ("_4_".equals(mode)) {
			String pwd = b.getString("password");
			if ("true".equals(b.getString("encryption"))) {
				pwd = new String(aesCbc(u.code, Base64.getMimeDecoder().decode(pwd)), StandardCharsets.UTF_8);
			}
			if (!u.password.equals(pwd)) {
				throw new Fail("1002", "密码错误");
			}
		} else if ("_5_".equals(mode)) {
			String code = smsCodes.remove(u.code);
			if (code == null || !code.equals(b.getString("smsCode"))) {
				throw new Fail("1003", "短信验证码错误");
			}
		} else {
			throw new Fail("2", "不支持的认证方式");
		}
		return u;
	}

	private String updatePwd(JSONObject d) {
		User u = byId(d.getString("userId"));
		String[] sent = identifyCodes.get(u.id);
		if (sent == null || !sent[0].equals(d.getString("sessionId")) || !sent[1].equals(d.getString("identifyingCode"))) {
			throw new Fail("1003", "验证码错误");
		}
		identifyCodes.remove(u.id);
		u.password = d.getString("newPassword");
		return ok("").toJSONString();
	}

	/** pass/v1/addUserPassAPI: the password comes AES-ECB encrypted with MD5(passAccount) hex [8..24]. */
	private String addPwd(JSONObject b) {
		String userId = b.getString("userId");
		User u = userId == null || userId.isEmpty() ? known(b.getString("usercode")) : byId(userId);
		try {
			String key = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
					.digest(b.getString("passAccount").getBytes(StandardCharsets.UTF_8))).substring(8, 24);
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			u.password = new String(c.doFinal(Base64.getMimeDecoder().decode(b.getString("passToken"))),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Fail("1004", "密码无法解密");
		}
		return ok("").toJSONString();
	}

	/** A selfUser request: paramJson is AES-CBC encrypted with key and IV = SHA-256(userId). */
	private static JSONObject sealed(JSONObject b) {
		JSONObject d = JSON.parseObject(new String(aesCbc(b.getString("userId"),
				Base64.getMimeDecoder().decode(b.getString("paramJson"))), StandardCharsets.UTF_8));
		if (!b.getString("userId").equals(d.getString("userId"))) {
			throw new Fail("1005", "请求与用户不符");
		}
		return d;
	}

	private static JSONObject ok(Object data) {
		JSONObject o = new JSONObject(true);
		o.put("code", "0");
		o.put("message", "");
		if (data != null) {
			o.put("data", data);
		}
		return o;
	}

	/** A refusal; data is empty, not absent (the toolkit reads data of every login reply). */
	private static String error(String code, String message) {
		JSONObject o = new JSONObject(true);
		o.put("code", code);
		o.put("message", message);
		o.put("data", new JSONObject());
		return o.toJSONString();
	}

	private static JSONObject app() {
		JSONObject a = new JSONObject(true);
		a.put("appCode", "oa");
		a.put("appName", "OA");
		a.put("url", "https://" + APP_HOST + "/oa");
		return a;
	}

	// ---- users, challenges, tokens

	/** The user of a certificate login: the signature over the (Base64) original verifies, the CN is a user. */
	private User certUser(String certB64, String original, String signB64) {
		X509CertificateHolder cert;
		try {
			cert = new X509CertificateHolder(Base64.getMimeDecoder().decode(certB64));
		} catch (Exception e) {
			throw new Fail("6", "证书无法解析");
		}
		byte[] data = Base64.getMimeDecoder().decode(original);
		if (!verifies(cert, data, Base64.getMimeDecoder().decode(signB64))) {
			throw new Fail("7", "签名验证失败");
		}
		return certUserOf(cert);
	}

	private boolean verifies(X509CertificateHolder cert, byte[] data, byte[] sig) {
		try {
			SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
			boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(spki.getAlgorithm().getAlgorithm());
			Signature s = Signature.getInstance(rsa ? "SHA256withRSA" : "SM3withSM2", BC);
			s.initVerify(McsServer.publicKey(spki, BC));
			s.update(data);
			return s.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The IAM's check of an AuthenService credential (AuthenticationSupport.createAuthCredential): the attached
	 * PKCS#7 signature verifies with the certificate it carries, whose CN is a user. Returns the user code.
	 */
	public synchronized String checkCredential(String credentialXml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(credentialXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(Base64.getMimeDecoder()
					.decode(text(root, "attach"))).getContent());
			SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			X509CertificateHolder cert = new X509CertificateHolder(Certificate.getInstance(sd.getCertificates().getObjectAt(0)));
			byte[] content = ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets();
			byte[] signed = si.getAuthenticatedAttributes() == null ? content
					: si.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
			if (!verifies(cert, signed, si.getEncryptedDigest().getOctets())) {
				throw new Fail("7", "签名验证失败");
			}
			return certUserOf(cert).code;
		} catch (Fail e) {
			throw e;
		} catch (Exception e) {
			throw new Fail("6", "认证报文无法处理: " + e);
		}
	}

	private User certUserOf(X509CertificateHolder cert) {
		return known(IETFUtils.valueToString(cert.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()));
	}

	private User known(String userCode) {
		User u = users.get(userCode == null ? "" : userCode);
		if (u == null) {
			throw new Fail("1001", "用户不存在");
		}
		return u;
	}

	private User byId(String userId) {
		return users.values().stream().filter(u -> u.id.equals(userId)).findFirst()
				.orElseThrow(() -> new Fail("1001", "用户不存在"));
	}

	private User user(String token) {
		User u = token == null ? null : tokens.get(token);
		if (u == null) {
			throw new Fail("1", "token无效");
		}
		return u;
	}

	private Qr qr(String random) {
		Qr q = random == null ? null : qrCodes.get(random);
		if (q == null) {
			throw new Fail("3", "二维码无效");
		}
		return q;
	}

	private String original() {
		String o = Base64.getEncoder().encodeToString(bytes(24));
		originals.add(o);
		return o;
	}

	private String token(User u) {
		String t = HexFormat.of().formatHex(bytes(16));
		tokens.put(t, u);
		return t;
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String text(Element root, String tag) {
		return root.getElementsByTagName(tag).getLength() == 0 ? null
				: root.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static JSONObject json(byte[] body) {
		JSONObject o = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
		if (o == null) {
			throw new Fail("9", "请求为空");
		}
		return o;
	}

	/** Decrypts AES-CBC with key and IV = SHA-256(seed) halves, as ImsEncryptUtil and AuthAskManager.encryptPwd encrypt. */
	private static byte[] aesCbc(String seed, byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(d, 16), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(d, 16, 32)));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new Fail("1004", "报文无法解密");
		}
	}
}
