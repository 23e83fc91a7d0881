/*
 * Builds certificate-signed authentication messages for a gateway. Each public create method asks
 * the superclass's AuthenticationManager (pnxManager) for signature bytes over the index, password
 * and optional original text. It then Base64-encodes the signature and hands it to MessageAssembly
 * to produce the request text. The variants differ in whether the password and a true flag go into
 * the assembled message, which version string is passed, and whether a key_pin element is spliced
 * into the XML body afterwards. The setters forward the handler and sign mechanisms to the same
 * manager instance that the create methods sign with.
 */
package cn.com.talvevo.mctk.auth.manager;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.constant.MessageCodeDesc;
import cn.com.talvevo.mctk.auth.constant.PNXClientSignMechanism;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.netConfig.MessageAssembly;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class AuthenticationSupport extends PNXClientSupport<AuthenticationManager> {

	public AuthenticationSupport() {
		// Each support object constructs its own manager, so handler and sign-mechanism settings
		// are per instance and not shared between instances.
		super(new AuthenticationManager());
	}

	public void setAuthHandler(IAuthHandler authHandler) {
		pnxManager.setHandler(authHandler);
	}

	public void setSignMechanism(PNXClientSignMechanism rsaSignType,
			PNXClientSignMechanism sm2SignType) {
		pnxManager.setSignMechanism(rsaSignType, sm2SignType);
	}

	/**
	 * 创建PIN码认证报文
	 * 
	 * @param index
	 * @param password
	 * @param appId
	 * @param original
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredentialWithPin(String index, String password,
			String appId, String original) throws PNXAuthClientException {
		// A null signature from the manager is reported as error code C0000201 before any message
		// is assembled.
		byte[] certSingData = pnxManager.getCertSignData(index, password,
				original);
		if (certSingData == null) {
			throw new PNXAuthClientException("C0000201");
		}
		// The Base64 output is turned into a String so it can be embedded as text in the assembled
		// message.
		String singData_encode = new String(Base64.encode(certSingData));
		String authCredential = null;
		// Without original text the overload without a version is used; with original text the
		// version "1.1" is passed. Both calls also pass true and the password.
		if (TextUtils.isEmpty(original))
			authCredential = MessageAssembly.createAttachRequest(
					singData_encode, appId, true, password);
		else
			authCredential = MessageAssembly.createAttachRequest(
					singData_encode, appId, "1.1", true, password);
		return authCredential;
	}

	/**
	 * 创建PIN码认证报文（无原文）
	 * 
	 * @param index
	 * @param password
	 * @param appId
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredentialWithPin(String index, String password,
			String appId) throws PNXAuthClientException {
		// Passing null as original selects the branch without a version string in the
		// four-argument overload.
		return createAuthCredentialWithPin(index, password, appId, null);
	}

	/**
	 * 生成认证报文
	 * 
	 * @param index
	 * @param password
	 * @param appId
	 * @param original
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredential(String index, String password,
			String appId, String original) throws PNXAuthClientException {
		byte[] certSingData = pnxManager.getCertSignData(index, password,
				original);
		if (certSingData == null) {
			throw new PNXAuthClientException("C0000201");
		}
		String singData_encode = new String(Base64.encode(certSingData));
		String authCredential = null;
		// Same split as the PIN variant: no original means no version argument, and a present
		// original passes "1.1". Neither call passes the password.
		if (TextUtils.isEmpty(original))
			authCredential = MessageAssembly.createAttachRequest(
					singData_encode, appId);
		else
			authCredential = MessageAssembly.createAttachRequest(
					singData_encode, appId, "1.1");
		return authCredential;
	}

	public String createAuthXmlWithVersion(String index, String password,
			String appId, String original) throws PNXAuthClientException {
		byte[] certSingData = pnxManager.getCertSignData(index, password,
				original);
		if (certSingData == null) {
			throw new PNXAuthClientException("C0000201");
		}
		// These checks run only after signing has returned a non-null result. Each null argument
		// gets its own code and message.
		if (index == null) {
			throw new PNXAuthClientException("C0000201", "证书索引为空");
		}
		if (password == null) {
			throw new PNXAuthClientException("C0200701", "密码为空");
		}
		if (appId == null) {
			throw new PNXAuthClientException("C0200602", "appId为空");
		}
		if (original == null) {
			throw new PNXAuthClientException("C0000201", "原文为空");
		}

		// This method always passes version "1.0", whether or not original text was supplied.
		String authCredential = MessageAssembly.createAttachRequest(new String(
				Base64.encode(certSingData)), appId, "1.0");
		return authCredential;
	}

	/**
	 * 生成不带制证时密码的认证报文（无原文）
	 * 
	 * @param index
	 * @param password
	 * @param appId
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String createAuthCredential(String index, String password,
			String appId) throws PNXAuthClientException {
		// A null original makes the four-argument overload call MessageAssembly without a version.
		return createAuthCredential(index, password, appId, null);
	}

	/**
	 * 在XML认证报文的body中插入制证时的密码
	 * 
	 * @param xml
	 * @param pwd
	 * @return
	 */
	private static String authCredentialXMLAddPin(String xml, String pwd) {
		// The xml must contain "<body>", otherwise index 1 does not exist. Text after a second
		// "<body>" would fall outside the two parts used. For example,
		// "<m><h/><body><x/></body></m>" becomes
		// "<m><h/><body><key_pin>pw</key_pin><x/></body></m>".
		String[] xmlString = xml.split("<body>");
		String head = xmlString[0];
		// The password is escaped so that characters such as & or < in it cannot change the XML
		// structure.
		String append = "<body><key_pin>" + escapeXmlText(pwd) + "</key_pin>";
		String body = xmlString[1];
		return head + append + body;
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns null.
	 */
	private static String escapeXmlText(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 生成认证报文并追加制证时密码
	 * @param certIndex 证书索引
	 * @param password 密码
	 * @param appId
	 * @param original 原文（可为空）
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String authCredentialXMLAddPin(String certIndex, String password, String appId, String original) throws PNXAuthClientException{
		// The message comes from createAuthCredential, which does not pass the password to
		// MessageAssembly, and the password is then inserted as key_pin.
		String xml = createAuthCredential(certIndex, password, appId, original);
		return authCredentialXMLAddPin(xml, password);
	}

	/**
	 * 生成认证报文并追加制证时密码（无原文）
	 * @param certIndex 证书索引
	 * @param password 密码
	 * @param appId
	 * @return
	 * @throws PNXAuthClientException
	 */
	public String authCredentialXMLAddPin(String certIndex, String password, String appId) throws PNXAuthClientException{
		String xml = createAuthCredential(certIndex, password, appId, null);
		return authCredentialXMLAddPin(xml, password);
	}

	/**
	 * 错误码描述信息
	 */
	@Override
	protected String getErrorInfo(String errCode) {
		// Turns an error code into its description through the MessageCodeDesc lookup.
		return MessageCodeDesc.getDesc(errCode);
	}

}
