package cn.com.talvevo.mctk.auth.pojo;

import cn.com.talvevo.mctk.auth.utils.SimpleDOMParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * Reply of a QR authorisation (&lt;AuthorizationResponse&gt;... &lt;code/&gt;&lt;message/&gt;): code "0"
 * is success.
 */
public class AuthorizeResult {

	private String code;
	private String message;

	/**
	 * @return the result; code and message are taken from the first elements of those names
	 */
	public static AuthorizeResult fromXML(byte[] xml) throws Exception {
		if (xml == null) {
			throw new Exception("response is null");
		}
		SimpleElement root = new SimpleDOMParser().parse(new InputStreamReader(new ByteArrayInputStream(xml), "UTF-8"));
		AuthorizeResult result = new AuthorizeResult();
		result.code = find(root, "code");
		result.message = find(root, "message");
		return result;
	}

	private static String find(SimpleElement element, String tag) {
		if (element.getTagName().equalsIgnoreCase(tag)) {
			return element.getText();
		}
		for (Object child : element.getChildElements()) {
			String text = find((SimpleElement) child, tag);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	public boolean isSuccess() {
		return "0".equals(code);
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
