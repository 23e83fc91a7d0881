/*
 * Turns each XML reply into a flat map from lower-cased tag name to text, then copies the wanted
 * entries into the matching response object. Every public parser goes through values first, so all
 * share one failure path and one result-code and message lookup through code and msg. No parser
 * checks the code itself, so a reply that carries an error code comes back as a normal object for
 * the caller to inspect.
 */
package cn.com.talvevo.mctk.cert.net;

import cn.com.talvevo.mctk.cert.net.reponse.GetIdentifyCodeResponse;
import cn.com.talvevo.mctk.cert.net.reponse.GetRandomResponse;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.ApplicationCodes;
import cn.com.talvevo.mctk.cert.pojo.CertChangeReponse;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.UpdateApplyResponse;
import cn.com.talvevo.mctk.cert.pojo.UserAndorg;
import cn.com.talvevo.mctk.common.pojo.SimpleElement;
import cn.com.talvevo.mctk.common.util.parse.SimpleDOMParser;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Parsers of the MCS gateway's XML replies (&lt;XxxResponse&gt;&lt;head&gt;&lt;errorCode/&gt;&lt;errorMsg/&gt;
 * &lt;/head&gt;...&lt;/XxxResponse&gt;). Tags are matched without regard to case, the first element of a
 * name wins; the result code may be named errorCode or errCode, its text errorMsg, errMsg or
 * message. An unreadable reply is PNXCertException C0100133.
 */
public class GwReponseParse {

	/**
	 * Reads the bytes as UTF-8. Only an IOException from the parser becomes PNXCertException
	 * C0100133; it is logged first and kept as the cause.
	 */
	private static Map<String, String> values(byte[] xml) throws PNXCertException {
		SimpleElement root;
		try {
			root = new SimpleDOMParser().parse(new InputStreamReader(new ByteArrayInputStream(xml), "UTF-8"));
		} catch (IOException e) {
			MLog.e("GwReponseParse", "XML can not be parsed", e);
			throw new PNXCertException("C0100133", "XML解析失败", e);
		}
		Map<String, String> values = new HashMap<String, String>();
		collect(root, values);
		return values;
	}

	/**
	 * Walks the tree depth-first, parent before children, so the first element of a name in
	 * document order wins. For example, with <head><errorCode>0</errorCode></head> and a later
	 * nested <errorCode>9</errorCode>, the map holds "errorcode" -> "0".
	 */
	private static void collect(SimpleElement element, Map<String, String> values) {
		String tag = element.getTagName().toLowerCase();
		if (!values.containsKey(tag)) {
			values.put(tag, element.getText());
		}
		// The cast assumes every child of a SimpleElement is a SimpleElement, because
		// getChildElements is iterated as plain Objects.
		for (Object child : element.getChildElements()) {
			collect((SimpleElement) child, values);
		}
	}

	/**
	 * Chooses by whether the key is present, not by its value: once an errorCode tag exists,
	 * errCode is ignored even if errorCode was empty. With neither tag the result is null.
	 */
	private static String code(Map<String, String> v) {
		return v.containsKey("errorcode") ? v.get("errorcode") : v.get("errcode");
	}

	/**
	 * Uses the same presence rule, with errorMsg first, then errMsg, then message. A reply that
	 * carries only <message>ok</message> yields "ok".
	 */
	private static String msg(Map<String, String> v) {
		if (v.containsKey("errormsg")) {
			return v.get("errormsg");
		}
		return v.containsKey("errmsg") ? v.get("errmsg") : v.get("message");
	}

	public static CertResponse parserCertResponse(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		CertResponse response = new CertResponse();
		// Code and text go into both field pairs, so callers reading either errorcode/errormsg or
		// errCode/message see the same values. Any tag the reply lacks leaves its field null.
		response.setErrorcode(code(v));
		response.setErrormsg(msg(v));
		response.setErrCode(code(v));
		response.setMessage(msg(v));
		response.setP7b(v.get("p7b"));
		response.setDoubleP7b(v.get("doublep7b"));
		response.setDoubleEncryptedPrivateKey(v.get("doubleencryptedprivatekey"));
		response.setDoubleEncryptedSessionKey(v.get("doubleencryptedsessionkey"));
		response.setSessionKeyAlg(v.get("sessionkeyalg"));
		response.setOldCertSn(v.get("oldcertsn"));
		response.setRaReturnResult(v.get("rareturnresult"));
		response.setType(v.get("type"));
		return response;
	}

	/**
	 * The reply of a certificate request sent to the caller's own interface has the same shape.
	 */
	public static CertResponse parserWMCertResponse(byte[] xml) throws PNXCertException {
		return parserCertResponse(xml);
	}

	public static GetIdentifyCodeResponse parserMCSIdentifyCodeResponse(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		GetIdentifyCodeResponse response = new GetIdentifyCodeResponse();
		response.setErrorcode(code(v));
		response.setErrormsg(msg(v));
		return response;
	}

	public static GetRandomResponse parserMCSUpdatedCertResponse(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		GetRandomResponse response = new GetRandomResponse();
		response.setErrorcode(code(v));
		response.setErrormsg(msg(v));
		// The random value comes from the random tag; a missing tag leaves it null.
		response.setRandom(v.get("random"));
		return response;
	}

	public static CertChangeReponse parserCertChangeResponse(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		CertChangeReponse response = new CertChangeReponse();
		response.setErrorcode(code(v));
		response.setErrormsg(msg(v));
		return response;
	}

	public static UserAndorg parserUserAndorg(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		UserAndorg response = new UserAndorg();
		response.setErrCode(code(v));
		response.setMessage(msg(v));
		return response;
	}

	public static ApplicationCodes parserEvidenceInformation(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		ApplicationCodes response = new ApplicationCodes();
		response.setErrCode(code(v));
		response.setMessage(msg(v));
		return response;
	}

	public static UpdateApplyResponse updateApplyCertResponse(byte[] xml) throws PNXCertException {
		Map<String, String> v = values(xml);
		UpdateApplyResponse response = new UpdateApplyResponse();
		response.setErrorcode(code(v));
		response.setErrormsg(msg(v));
		return response;
	}
}
