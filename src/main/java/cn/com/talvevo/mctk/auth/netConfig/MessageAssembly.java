/*
 * Builds an AuthenService XML request by string concatenation. The shorter overloads supply
 * version "1.0" and no PIN, then delegate to the full builder. Only the PIN goes through escape;
 * appId, version and the signature are appended exactly as passed.
 */
package cn.com.talvevo.mctk.auth.netConfig;

/**
 * Builds the IAM AuthenService credential (&lt;message&gt; with the PKCS#7 signature as attach),
 * optionally with the key PIN as key_pin.
 */
public class MessageAssembly {

	public static String createAttachRequest(String singData, String appId) {
		return createAttachRequest(singData, appId, "1.0");
	}

	public static String createAttachRequest(String singData, String appId, String version) {
		return createAttachRequest(singData, appId, version, false, null);
	}

	public static String createAttachRequest(String singData, String appId, boolean withPin, String pin) {
		return createAttachRequest(singData, appId, "1.0", withPin, pin);
	}

	/**
	 * @param withPin put the PIN into the body as key_pin
	 */
	public static String createAttachRequest(String singData, String appId, String version, boolean withPin,
			String pin) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<message>");
		xml.append("<head><version>").append(version).append("</version><serviceType>AuthenService</serviceType></head>");
		xml.append("<body>");
		// key_pin comes before appId in the body only when withPin is true; a null pin then yields
		// an empty key_pin element.
		if (withPin) {
			xml.append("<key_pin>").append(escape(pin)).append("</key_pin>");
		}
		xml.append("<appId>").append(appId).append("</appId>");
		xml.append("<authen><authCredential authMode=\"cert\">");
		xml.append("<attach>").append(singData).append("</attach>");
		xml.append("</authCredential></authen>");
		xml.append("<accessControl>true</accessControl>");
		xml.append("<attributes attributeType=\"all\" />");
		xml.append("</body>");
		xml.append("</message>");
		return xml.toString();
	}

	/**
	 * The & is replaced first so that the entities added for the other characters are not escaped
	 * twice; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
