/*
 * Builds the request messages that the certificate client sends: two raw HTTP GET probes, a POST
 * frame with a Content-Length header wrapped around an XML body, and a set of XML bodies for
 * issuing, downloading, updating, unbinding, extending and querying certificates. Every builder is
 * static and keeps no state between calls; each appends fixed tags and the caller's values into a
 * fresh StringBuffer or byte array, sharing only the USER_AGENT header line. creatCARequest is the
 * one path that joins an XML body from appendCABodyRequest with the private createHead frame.
 * createCertTaskIAM and getCertCodeByIAM first call getEncData, which opens a crypto session,
 * derives an SM4 key from random digits and returns three Base64 strings that fill the uniqueSign,
 * key and sign elements.
 */
package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertIAMPublicKey;
import cn.com.talvevo.mctk.cert.util.EncUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageAssembly {
	/**
	 * Header line shared by every raw HTTP request built here; it already ends in CRLF, so callers
	 * append it as is between other header lines.
	 */
	private final static String USER_AGENT = "User-Agent: Sample Vendor Http Client/Android\r\n";
	/**
	 * 组装公钥请求报文
	 */
	public static byte[] createPKIInfoRequest() throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append("GET /defaultService HTTP/1.1\r\n");
		buffer.append("Host: 127.0.0.1:10001\r\n");
		buffer.append("Service-Type: mobileClientInitService\r\n");
		buffer.append("Accept: */*\r\n");
		buffer.append(USER_AGENT);
		buffer.append("Connection: Keep-Alive\r\n");
		// The empty CRLF line ends the header block; without it a server would keep reading for
		// more headers.
		buffer.append("\r\n");
		// Every character here is ASCII, so UTF-8 turns each char into exactly one byte.
		return buffer.toString().getBytes("UTF-8");
	}

	/**
	 * 组装自动获取票据请求
	 * @param singData 签名数据
	 * @param appId  IAM应用标识
	 * @param version 版本号
	 */
	public static String createAttachRequest(String singData,String appId,String version) {
		// Values are concatenated into the markup as given, so a null version, appId or singData
		// shows up as the text null inside its element.
		StringBuffer requestXml =new StringBuffer();
		requestXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		requestXml.append("<message>");
		requestXml.append("<head><version>"+version+"</version><serviceType>AuthenService</serviceType></head>");
		requestXml.append("<body>");
		requestXml.append("<appId>"+appId+"</appId>");
		requestXml.append("<authen><authCredential authMode=\"cert\">");
		requestXml.append("<attach>"+singData+"</attach>");
		requestXml.append("</authCredential></authen>");
		requestXml.append("<accessControl>true</accessControl>");
		requestXml.append("<attributes attributeType=\"all\" />");
		requestXml.append("</body>");
		requestXml.append("</message>");
		return requestXml.toString();
	}
	
	/**
	 * 组装自动获取票据请求
	 * @param singData 签名数据
	 * @param appId  IAM应用标识
	 */
	public static String createAttachRequest(String singData,String appId) {
		// Two-argument form that delegates with the version fixed, so the head always carries
		// <version>1.0</version>.
		return createAttachRequest(singData, appId, "1.0");
	}

	/**
	 * 组装IAM证书获取请求
	 * 
	 * @param ip
	 * @param identifier
	 * @param p10
	 * @param doubleP10
	 */
	public static byte[] creatCARequest(String ip, String identifier, String p10, String doubleP10) throws Exception {

		// Null checks come before trim, since trim on a null identifier or p10 would throw
		// NullPointerException instead of this message; doubleP10 and ip are not checked here.
		if (identifier == null || p10 == null) {
			throw new Exception("in param is null");
		}
		// Whitespace-only values count as empty, e.g. an identifier of two spaces trims to "" and
		// is rejected.
		if (identifier.trim().equals("") || p10.trim().equals("")) {
			throw new Exception("in param is empty");
		}
		// 组装XML体
		StringBuffer xml = MessageAssembly.appendCABodyRequest(identifier, p10, doubleP10, null);
		// 添加头部信息
		byte[] head = createHead(ip, xml.toString().getBytes().length, "CERTMAKEBYIDENTIFIER");
		// The frame is header bytes followed directly by body bytes; the header already ends with
		// the blank CRLF line that separates them.
		byte[] message = new byte[xml.toString().getBytes().length + head.length];
		System.arraycopy(head, 0, message, 0, head.length);
		// The body is copied at offset head.length, right after the header; getBytes() here uses
		// the platform default charset, the same one used for the length above.
		System.arraycopy(xml.toString().getBytes(), 0, message, head.length, xml.toString().getBytes().length);
		return message;
	}

	/**
	 * 组装IAM证书获取
	 * @param identifier
	 * @param p10
	 * @param doubleP10
	 * @param androidAttrMap
	 */
	public static StringBuffer appendCABodyRequest(String identifier, String p10, String doubleP10, Map<String, String> androidAttrMap) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Root element and reqType both name the identifier-based issue request; the order of
		// head, identifier, p10, doubleP10 and userMap elements is fixed by the sequence of these
		// appends.
		xml.append("<" + "CertMakeByIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTMAKEBYIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<identifier>");
		xml.append(identifier);
		xml.append("</identifier><p10>");
		xml.append(p10);
		xml.append("</p10><doubleP10>");
		// A null doubleP10 still yields an empty <doubleP10></doubleP10> element, so the element
		// is always present in this body.
		if (null != doubleP10) {
			xml.append(doubleP10);
		}
		xml.append("</doubleP10>");

		// A null map adds no userMap elements; otherwise each entry with a non-empty key becomes
		// one userMap with typed key and value children, in the map's iteration order.
		if (null != androidAttrMap) {
			// 组装扩展属性
			for (Map.Entry<String, String> entry : androidAttrMap.entrySet()) {
				// Entries whose key TextUtils.isEmpty treats as empty are skipped, while a null
				// value is still written as the text null.
				if (!TextUtils.isEmpty(entry.getKey())) {
					xml.append("<userMap>");
					xml.append(" <key xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					xml.append(entry.getKey());
					xml.append("</key>");
					xml.append(" <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					xml.append(entry.getValue());
					xml.append("</value>");
					xml.append("</userMap>");
				}
			}
		}
		xml.append("</" + "CertMakeByIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装IAM证书获取
	 * @param identifier
	 * @param p10
	 * @param doubleP10
	 * @param androidAttrMap
	 */
	public static StringBuffer appendCABodyEncRequest(String identifier, String p10, String doubleP10, Map<String, String> androidAttrMap)
			throws IOException, PKIException {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Same layout and element order as the plain four-argument appendCABodyRequest; only the
		// content of the userMap values differs.
		xml.append("<" + "CertMakeByIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTMAKEBYIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<identifier>");
		xml.append(identifier);
		xml.append("</identifier><p10>");
		xml.append(p10);
		xml.append("</p10><doubleP10>");
		if (null != doubleP10) {
			xml.append(doubleP10);
		}
		xml.append("</doubleP10>");

		if (null != androidAttrMap) {
			// 组装扩展属性
			for (Map.Entry<String, String> entry : androidAttrMap.entrySet()) {
				if (!TextUtils.isEmpty(entry.getKey())) {
					xml.append("<userMap>");
					xml.append(" <key xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					xml.append(entry.getKey());
					xml.append("</key>");
					xml.append(" <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					// Each value is turned into bytes with the default charset, encrypted by
					// EncUtil.encData and Base64-encoded so the binary ciphertext fits in XML
					// text; unlike the plain builder, a null value here throws
					// NullPointerException at getBytes.
					xml.append(Base64.encodeToString(EncUtil.encData(entry.getValue().getBytes())));
					xml.append("</value>");
					xml.append("</userMap>");
				}
			}
		}
		xml.append("</" + "CertMakeByIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装证书获取内容明文
	 * @param transactionID
	 * @param identifier
	 * @param p10
	 * @param doubleP10
	 * @param androidAttrMap
	 */
	public static StringBuffer appendCABodyRequest(String transactionID, String identifier, String p10, String doubleP10,
			Map<String, String> androidAttrMap) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Variant that also sends a transactionID inside head; it differs from the four-argument
		// form by one leading String, so the overload is chosen by argument count.
		xml.append("<" + "CertMakeByIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTMAKEBYIDENTIFIER");
		// 添加编号
		xml.append("</reqType>");
		xml.append("<transactionID>");
		xml.append(transactionID);
		xml.append("</transactionID></head>");
		// The identifier element is left out entirely when identifier is null or empty, whereas
		// the other CA builders always emit it.
		if (!(identifier == null || "".equals(identifier))) {
			xml.append("<identifier>");
			xml.append(identifier);
			xml.append("</identifier>");
		}
		// p10 is written without a check, so a null p10 becomes the text null.
		xml.append("<p10>");
		xml.append(p10);
		xml.append("</p10><doubleP10>");
		if (null != doubleP10) {
			xml.append(doubleP10);
		}
		xml.append("</doubleP10>");

		if (null != androidAttrMap) {
			// 组装扩展属性
			for (Map.Entry<String, String> entry : androidAttrMap.entrySet()) {
				if (!TextUtils.isEmpty(entry.getKey())) {
					xml.append("<userMap>");
					xml.append(" <key xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					xml.append(entry.getKey());
					xml.append("</key>");
					xml.append(" <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
					xml.append(entry.getValue());
					xml.append("</value>");
					xml.append("</userMap>");
				}
			}
		}
		xml.append("</" + "CertMakeByIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装根据Identifier获取证书包体
	 * 
	 * @param identifier
	 */
	public static StringBuffer appendMCSBodyRequest(String identifier) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Minimal body holding only reqType and identifier; there is no null check, so a null
		// identifier becomes the text null.
		xml.append("<" + "CertDownloadByIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTDOWNLOADBYIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<identifier>");
		xml.append(identifier);
		xml.append("</identifier>");
		xml.append("</" + "CertDownloadByIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装解绑请求
	 * 
	 * @param identifier
	 */
	public static StringBuffer appendUnbindBodyRequest(String identifier) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Same shape as the download-by-identifier body, differing only in root element name and
		// reqType.
		xml.append("<" + "UnbindingByIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("UNBINDINGBYIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<identifier>");
		xml.append(identifier);
		xml.append("</identifier>");
		xml.append("</" + "UnbindingByIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装公共Http头部信息
	 * 
	 * @param ip
	 * @param length
	 * @param certServiceType
	 */
	private static byte[] createHead(String ip, int length, String certServiceType) throws Exception {
		// Used by creatCARequest; the service type sets both the POST path and the Service-Type
		// header, e.g. CERTMAKEBYIDENTIFIER gives POST /CERTMAKEBYIDENTIFIER.
		StringBuffer buffer = new StringBuffer();
		buffer.append("POST /" + certServiceType + " HTTP/1.1\r\n");
		// Port 443 is appended to the given host, and ip is inserted as is.
		buffer.append("Host: " + ip + ":443\r\n");
		buffer.append("Service-Type: " + certServiceType + "\r\n");
		buffer.append("Accept: */*\r\n");
		buffer.append(USER_AGENT);
		// Connection: close, unlike the keep-alive GET probes, tells the server the connection
		// ends after this exchange.
		buffer.append("Connection: close\r\n");
		// length must be the byte length of the body the caller places after these bytes; the
		// header itself is not counted.
		buffer.append("Content-Length: " + length + "\r\n");
		buffer.append("\r\n");
		return buffer.toString().getBytes("UTF-8");
	}

	/**
	 * 组装环境询问请求（可带硬件指纹）
	 * 
	 * @param hardwarefinger
	 */
	public static byte[] createAskRequest(String hardwarefinger) throws Exception {
		StringBuffer buffer = new StringBuffer();
		buffer.append("GET /clientAsk HTTP/1.1\r\n");
		buffer.append("Host: 127.0.0.1:10001\r\n");
		buffer.append("Service-Type: clientAskService\r\n");
		buffer.append("Accept: */*\r\n");
		buffer.append(USER_AGENT);
		// The hardwarefinger header is added only for a non-null, non-empty value; otherwise the
		// probe carries just the common headers.
		if ((null != hardwarefinger) && !"".equals(hardwarefinger)) {
			buffer.append("hardwarefinger: " + hardwarefinger + "\r\n");
		}
		buffer.append("Connection: Keep-Alive\r\n");
		buffer.append("\r\n");
		return buffer.toString().getBytes("UTF-8");
	}

	/**
	 * 组装获取随机数请求
	 * 
	 * @param certSn
	 */
	public static StringBuffer appendCertSnBodyRequest(String certSn) {
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Body carries only reqType GETRANDOM and the certSn element, with certSn written as
		// given.
		xml.append("<" + "GetRandomRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("GETRANDOM");
		xml.append("</reqType></head>");
		xml.append("<certSn>");
		xml.append(certSn);
		xml.append("</certSn>");
		xml.append("</" + "GetRandomRequest" + ">");
		return xml;
	}

	/**
	 * 组装IAM证书更新
	 * 
	 * @param signData
	 * @param p10
	 * @param doubleP10
	 * @param upgradeType
	 */
	public static StringBuffer appendUdCertCABodyRequest(String signData, String p10, String doubleP10, String upgradeType) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// updateType carries the upgradeType argument; signData, updateType and p10 are always
		// written, null ones as the text null.
		xml.append("<" + "CertUpdateRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTUPDATE");
		xml.append("</reqType></head>");
		xml.append("<signData>");
		xml.append(signData);
		xml.append("</signData>");
		xml.append("<updateType>");
		xml.append(upgradeType);
		xml.append("</updateType>");
		xml.append("<p10>");
		xml.append(p10);
		xml.append("</p10>");
		// Unlike the issue builders, a null doubleP10 drops the doubleP10 element entirely instead
		// of leaving it empty.
		if (null != doubleP10) {
			xml.append("<doubleP10>");
			xml.append(doubleP10);
			xml.append("</doubleP10>");
		}
		xml.append("</" + "CertUpdateRequest" + ">");
		return xml;
	}

	/**
	 * 组装获取IAM证书
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 * @param androidAttrMap
	 */
	public static StringBuffer appendgetIdentifyCodeRequest(String PhoneNo, String uniqueSign, String certType, String deviceId, Map<String, String> androidAttrMap) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// deviceId picks the message: empty gives AchieveIdentifierRequest with reqType
		// ACHIEVEIDENTIFIER, non-empty gives ApplyusercertRequest with APPLYUSERCERT; the same
		// test is repeated for the closing tag, so opening and closing names always match.
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("<" + "AchieveIdentifierRequest" + ">");
		} else {
			xml.append("<" + "ApplyusercertRequest" + ">");
		}
		// 添加请求类型
		xml.append("<head><reqType>");
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("ACHIEVEIDENTIFIER");
		} else {
			xml.append("APPLYUSERCERT");
		}
		xml.append("</reqType></head>");
		xml.append("<telNumber>");
		xml.append(PhoneNo);
		xml.append("</telNumber><uniqueSign>");
		xml.append(uniqueSign);
		xml.append("</uniqueSign><certType>");
		xml.append(certType);
		xml.append("</certType>");
		// Attributes from androidAttrMap are sent only together with a device ID; in the
		// empty-deviceId branch the map is ignored.
		if (!TextUtils.isEmpty(deviceId)) {
			xml.append("<deviceID>");
			xml.append(deviceId);
			xml.append("</deviceID>");

			if (androidAttrMap != null) {
				// 组装扩展属性
				for (Map.Entry<String, String> entry : androidAttrMap.entrySet()) {
					if (!TextUtils.isEmpty(entry.getKey())) {
						xml.append("<userMap>");
						xml.append(" <key xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
						xml.append(entry.getKey());
						xml.append("</key>");
						xml.append(" <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
						xml.append(entry.getValue());
						xml.append("</value>");
						xml.append("</userMap>");
					}
				}
			}
		}else{
			// Without a device ID an empty deviceID element is still written, so the element
			// exists in both request kinds.
			xml.append("<deviceID>");
			xml.append("</deviceID>");
		}
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("</" + "AchieveIdentifierRequest" + ">");
		} else {
			xml.append("</" + "ApplyusercertRequest" + ">");
		}
		return xml;
	}

	/**
	 * 组装IAM证书申请请求(字段加密)
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 * @param androidAttrMap
	 * @param data
	 */
	public static StringBuffer createCertTaskIAM(String PhoneNo, String uniqueSign, String certType, String deviceId,
			Map<String, String> androidAttrMap, CertIAMPublicKey data)
			throws PNXCertException {
		// getEncData runs before any XML is built, so if it throws PNXCertException nothing is
		// returned; its list order is fixed as index 0 encrypted uniqueSign, 1 encrypted random
		// value, 2 digest.
		List<String> params = getEncData(PhoneNo, uniqueSign, certType, deviceId, data);

		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "ApplyusercertRequest" + ">");
		xml.append("<head><reqType>");
		xml.append("APPLYUSERCERT");
		xml.append("</reqType></head>");
		xml.append("<telNumber>");
		// telNumber, certType and deviceID go out in plain text, while uniqueSign is replaced by
		// its SM4 ciphertext from index 0.
		xml.append(PhoneNo);
		xml.append("</telNumber><uniqueSign>");
		xml.append(params.get(0));
		xml.append("</uniqueSign><certType>");
		xml.append(certType);
		xml.append("</certType>");
		xml.append("<tempId>");
		// tempId is the same data.getTempid() value that getEncData folded into the digested
		// string, so both must come from the same data object.
		xml.append(data.getTempid());
		xml.append("</tempId>");
		xml.append("<key>");
		xml.append(params.get(1));
		xml.append("</key>");
		xml.append("<sign>");
		xml.append(params.get(2));
		xml.append("</sign>");
		// deviceID is always written here, a null one as the text null, and androidAttrMap is not
		// read by this builder.
		xml.append("<deviceID>");
		xml.append(deviceId);
		xml.append("</deviceID>");

		xml.append("</" + "ApplyusercertRequest" + ">");
		return xml;
	}

	/**
	 * 加密uniqueSign和随机数，并对请求字段做摘要
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 * @param data
	 * @return 依次为加密的uniqueSign、加密的随机数、摘要（均为Base64）
	 */
	private static List<String> getEncData(String PhoneNo, String uniqueSign, String certType, String deviceId,
			CertIAMPublicKey data) throws PNXCertException {
		try{
			List<String> params = new ArrayList<String>();
			// The crypto provider is initialized and a session opened on every call; this one
			// session performs the SM2, SM3, SHA-256 and SM4 steps below.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
			
			// 1 生成随机数密钥
			String randomCodeStr = CertUrlUtil.genRandomNum(8);

			byte[] randomCode_pre = randomCodeStr.getBytes();

			// A fixed byte string is appended after the random bytes for key derivation only; e.g.
			// 8 random bytes plus a suffix of n bytes give randomCode_all of 8 + n bytes.
			byte[] randomCode_after = "SALT_PLACEHOLDER".getBytes();
			byte[] randomCode_all = new byte[randomCode_pre.length + randomCode_after.length];
			System.arraycopy(randomCode_pre, 0, randomCode_all, 0, randomCode_pre.length);
			System.arraycopy(randomCode_after, 0, randomCode_all, randomCode_pre.length, randomCode_after.length);

			// 2 SM2公钥加密随机数
			byte[] encRandomCode = session.encrypt(new Mechanism("SM2_RAW"), new JKey("SM2_Public", data.getDecTempData()), randomCode_pre);
			String encRandomBase64 = Base64.encodeToString(encRandomCode);

			// 3 对请求字段做摘要
			String src = String.format("telNumber=%s&uniqueSign=%s&certType=%s&deviceID=%s&tempId=%s&key=%s", PhoneNo, uniqueSign, certType,
					deviceId, data.getTempid(), randomCodeStr);
			// src.getBytes() uses the platform default charset, so non-ASCII field values give a
			// charset-dependent digest.
			byte[] srcDigest = session.digest(new Mechanism("SM3"), src.getBytes());
			String srcDigestBase64 = Base64.encodeToString(srcDigest);

			// 4 生成系统加密密钥
			byte[] randomCode_sha256 = session.digest(new Mechanism("SHA256"), randomCode_all);
			// 取sha256前半段作为密钥，后半段为iv
			byte[] syskey = new byte[16];
			byte[] iv = new byte[16];
			System.arraycopy(randomCode_sha256, 0, syskey, 0, 16);
			System.arraycopy(randomCode_sha256, 16, iv, 0, 16);

			// 5 系统加密密钥加密UniqueSign
			JKey jkey = new JKey("SM4", syskey);
			Mechanism SM4CBC = new Mechanism("SM4_CBC");
			CBCParam param = new CBCParam();
			param.setIv(iv);
			SM4CBC.setParam(param);
			// SM4-CBC encrypts the uniqueSign bytes with the derived key and IV; a null uniqueSign
			// throws here and ends in PNXCertException.
			byte[] uniqueSignbyte = session.encrypt(SM4CBC, jkey, uniqueSign.getBytes());
			String encUniqueSignBase64 = Base64.encodeToString(uniqueSignbyte);

			// Add order is what callers rely on when reading indexes 0, 1 and 2: encrypted
			// uniqueSign, encrypted random value, digest.
			params.add(encUniqueSignBase64);
			params.add(encRandomBase64);
			params.add(srcDigestBase64);

			return params;
		}catch(Throwable e){
			MLog.e("getEncData", "getEncData", e);
			throw new PNXCertException("C10000187",e.getMessage());
		}
	}

	/**
	 * 组装通过手机号获取IAM证书
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 */
	public static StringBuffer appendgetSmsAuthizeCodeRequest(String PhoneNo, String uniqueSign, String certType, String deviceId) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Plain-text counterpart of getCertCodeByIAM: same root and reqType, but uniqueSign is
		// sent as given and no tempId, key or sign elements are added.
		xml.append("<" + "AchieveIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("ACHIEVEIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<telNumber>");
		xml.append(PhoneNo);
		xml.append("</telNumber><uniqueSign>");
		xml.append(uniqueSign);
		xml.append("</uniqueSign><certType>");
		xml.append(certType);
		xml.append("</certType>");

		// deviceID is always present; a null deviceId writes the text null.
		xml.append("<deviceID>");
		xml.append(deviceId);
		xml.append("</deviceID>");

		xml.append("</" + "AchieveIdentifierRequest" + ">");
		return xml;
	}
	
	/**
	 * 组装获取IAM证书标识请求(字段加密)
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 * @param data
	 */
	public static StringBuffer getCertCodeByIAM(String PhoneNo, String uniqueSign, String certType,
			String deviceId, CertIAMPublicKey data) throws PNXCertException {
		// Same encryption step as createCertTaskIAM, reading list indexes 0, 1 and 2 for the
		// uniqueSign, key and sign elements.
		List<String> params = getEncData(PhoneNo, uniqueSign, certType, deviceId, data);
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "AchieveIdentifierRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("ACHIEVEIDENTIFIER");
		xml.append("</reqType></head>");
		xml.append("<telNumber>");
		xml.append(PhoneNo);
		xml.append("</telNumber><uniqueSign>");
		xml.append(params.get(0));
		xml.append("</uniqueSign><certType>");
		xml.append(certType);
		xml.append("</certType>");

		// Here deviceID comes before tempId, key and sign, whereas createCertTaskIAM places it
		// after them.
		xml.append("<deviceID>");
		xml.append(deviceId);
		xml.append("</deviceID>");
		
		xml.append("<tempId>");
		xml.append(data.getTempid());
		xml.append("</tempId>");
		xml.append("<key>");
		xml.append(params.get(1));
		xml.append("</key>");
		xml.append("<sign>");
		xml.append(params.get(2));
		xml.append("</sign>");
		
		xml.append("</" + "AchieveIdentifierRequest" + ">");
		return xml;
	}

	/**
	 * 组装更新证书状态
	 * @param signData
	 * @param type
	 * @param desc
	 * @param reason
	 */
	public static StringBuffer appendCertChangeRequest(String signData, String type, String desc, String reason) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "UpdateCertStatusRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		// reqType here is mixed case, unlike the upper-case request types in the other builders.
		xml.append("UpdateCertStatus");
		xml.append("</reqType></head>");
		xml.append("<signData>");
		xml.append(signData);
		xml.append("</signData><type>");
		xml.append(type);
		xml.append("</type><desc>");
		// Only desc has a null guard, becoming an empty element; signData, type and reason are
		// written as given.
		xml.append(desc == null ? "" : desc);
		xml.append("</desc>");
		xml.append("<reason>");
		xml.append(reason);
		xml.append("</reason>");
		xml.append("</" + "UpdateCertStatusRequest" + ">");
		return xml;
	}

	/**
	 * 组装根据机构Identifier获取CA机构编号
	 * @param identifier 机构Identifier
	 * @param phone
	 */
	public static StringBuffer appendCAMechanismRequest(String identifier, String phone) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "GetUserAndOrgRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("MCSGETUSERANDORG");
		xml.append("</reqType></head>");
		xml.append("<uniqueSign>");
		// The phone argument fills the uniqueSign element, and certType is fixed to 1 through the
		// int append.
		xml.append(phone);
		xml.append("</uniqueSign>");
		xml.append("<certType>");
		xml.append(1);
		xml.append("</certType>");
		xml.append("<identifier>");
		xml.append(identifier);
		xml.append("</identifier>");

		xml.append("</" + "GetUserAndOrgRequest" + ">");
		return xml;
	}

	/**
	 * 组装通过手机号获取个人用户identifier
	 * @param phone
	 */
	public static StringBuffer appendRAIdentifierRequest(String phone) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "AchieveIdentifierForPhoneReturnRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("ACHIEVEIDENTIFIERFORPHONERETURN");
		xml.append("</reqType></head>");
		// Only the phone number is sent, in the telNumber element.
		xml.append("<telNumber>");
		xml.append(phone);
		xml.append("</telNumber>");
		xml.append("</" + "AchieveIdentifierForPhoneReturnRequest" + ">");
		return xml;
	}

	/**
	 * 组装根据SN获取机构编号
	 *
	 * @param snString 证书SN
	 */
	public static StringBuffer appendCAMechanismRequestSN(String snString) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "GetOrgforCertsnRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("GETORGFORCERTSN");
		xml.append("</reqType></head>");
		// The element name is certSN with upper-case SN, distinct from certSn in the GETRANDOM
		// body.
		xml.append("<certSN>");
		xml.append(snString);
		xml.append("</certSN>");

		xml.append("</" + "GetOrgforCertsnRequest" + ">");
		return xml;
	}

	/**
	 * 组装CA延期
	 * @param signData
	 * @param p10
	 * @param doubleP10
	 */
	public static StringBuffer appendDLCertCABodyRequest(String signData, String p10, String doubleP10) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Same optional-doubleP10 rule as the update builder: the element is left out when
		// doubleP10 is null.
		xml.append("<" + "MCTKExtendRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("MCTKEXTEND");
		xml.append("</reqType></head>");
		xml.append("<signData>");
		xml.append(signData);
		xml.append("</signData>");
		xml.append("<p10>");
		xml.append(p10);
		xml.append("</p10>");
		if (null != doubleP10) {
			xml.append("<doubleP10>");
			xml.append(doubleP10);
			xml.append("</doubleP10>");
		}
		xml.append("</" + "MCTKExtendRequest" + ">");
		return xml;
	}

	/**
	 * 组装通过手机号获取identifier请求
	 * 
	 * @param phone
	 */
	public static StringBuffer appendRAIdentifierRequest_Guangzhou(String phone) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "AchieveIdentifierForPhoneRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("ACHIEVEIDENTIFIERFORPHONE");
		xml.append("</reqType></head>");
		// Unlike appendRAIdentifierRequest, the phone goes into uniqueSign with certType fixed to
		// the string 1, under a different root and reqType.
		xml.append("<uniqueSign>");
		xml.append(phone);
		xml.append("</uniqueSign>");
		xml.append("<certType>");
		xml.append("1");
		xml.append("</certType>");
		xml.append("</" + "AchieveIdentifierForPhoneRequest" + ">");
		return xml;
	}
	
	/**
	 * 组装IAM证书更新申请
	 * @param signData
	 * @param days
	 */
	public static StringBuffer appendUdApplyCertCABodyRequest(String signData, int days) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<" + "CertUpdateAddRequest" + ">");
		// 添加请求类型
		xml.append("<head><reqType>");
		xml.append("CERTUPDATEADD");
		xml.append("</reqType></head>");
		xml.append("<signData>");
		xml.append(signData);
		xml.append("</signData><validate>");
		// days is appended as decimal text, e.g. 365 becomes <validate>365</validate>; there is no
		// range check, so zero or negative values are sent as written.
		xml.append(days);
		xml.append("</validate>");
		xml.append("</" + "CertUpdateAddRequest" + ">");
		return xml;
	}

	/**
	 * 组装获取IAM证书(双证且使用旧的解密密钥)
	 * @param PhoneNo
	 * @param uniqueSign
	 * @param certType
	 * @param deviceId
	 * @param oldDoubleCertSn
	 * @param androidAttrMap
	 */
	public static StringBuffer createCertNewTaskWithOldKeyRequest(String PhoneNo, String uniqueSign, String certType, String deviceId, String oldDoubleCertSn, Map<String, String> androidAttrMap) {
		// 组装XML体
		StringBuffer xml = new StringBuffer();
		// 添加标头
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Same deviceId switch as appendgetIdentifyCodeRequest chooses root and reqType, and the
		// closing tag at the end repeats the test so the names match.
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("<" + "AchieveIdentifierRequest" + ">");
		} else {
			xml.append("<" + "ApplyusercertRequest" + ">");
		}
		// 添加请求类型
		xml.append("<head><reqType>");
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("ACHIEVEIDENTIFIER");
		} else {
			xml.append("APPLYUSERCERT");
		}
		xml.append("</reqType></head>");
		xml.append("<telNumber>");
		xml.append(PhoneNo);
		// oldDoubleCertSn is placed right after telNumber and before uniqueSign, and is written in
		// both branches.
		xml.append("</telNumber><oldDoubleCertSn>");
		xml.append(oldDoubleCertSn);
		xml.append("</oldDoubleCertSn>");
		xml.append("<uniqueSign>");
		xml.append(uniqueSign);
		xml.append("</uniqueSign><certType>");
		xml.append(certType);
		xml.append("</certType>");
		if (!TextUtils.isEmpty(deviceId)) {
			xml.append("<deviceID>");
			xml.append(deviceId);
			xml.append("</deviceID>");
			if (null != androidAttrMap) {
				// 组装扩展属性
				for (Map.Entry<String, String> entry : androidAttrMap.entrySet()) {
					if (!TextUtils.isEmpty(entry.getKey())) {
						xml.append("<userMap>");
						xml.append(" <key xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
						xml.append(entry.getKey());
						xml.append("</key>");
						xml.append(" <value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"java:java.lang.String\">");
						xml.append(entry.getValue());
						xml.append("</value>");
						xml.append("</userMap>");
					}
				}
			}
		} else {
			// The empty deviceID element keeps the field present when no device ID is given; the
			// attribute map is then ignored.
			xml.append("<deviceID>");
			xml.append("</deviceID>");
		}
		if (TextUtils.isEmpty(deviceId)) {
			xml.append("</" + "AchieveIdentifierRequest" + ">");
		} else {
			xml.append("</" + "ApplyusercertRequest" + ">");
		}
		return xml;
	}
}
