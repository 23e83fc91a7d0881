/*
 * Parses gateway XML responses, given as UTF-8 bytes, into AskInfo, AuthResult and PKIInfo objects
 * built from SimpleDOMParser element trees. Each public method walks the root's direct children,
 * matches tag names case-insensitively, and passes nested sections to private helpers that fill
 * the same result object. getAskInfo decodes a Base64 plugin configuration and parses it as a
 * second XML document to find the original text. parseAuthXml gathers session settings, the
 * gateway proxy port, and each application's attributes, IP ranges and TCP port ranges. A null
 * parsed root yields a null result, while a root with no child elements throws.
 */
package cn.com.talvevo.mctk.auth.netConfig;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.PKIInfo;
import cn.com.talvevo.mctk.auth.pojo.PortScope;
import cn.com.talvevo.mctk.auth.pojo.SimpleElement;
import cn.com.talvevo.mctk.auth.utils.SimpleDOMParser;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class GwReponseParse {

	/**
	 * 解析getAskInfo返回的xml包，里面包含插件的信息，如认证方式、原文等
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static AskInfo getAskInfo(byte[] xml) throws Exception {
		SimpleDOMParser sdp = new SimpleDOMParser();
		// The bytes are decoded as UTF-8 regardless of any encoding declared in the XML.
		Reader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(xml), "UTF-8"));
		SimpleElement se = sdp.parse(reader);
		AskInfo askinfo = null;
		if (null != se) {
			askinfo = new AskInfo();
			Object[] objse = se.getChildElements();
			// A root without child elements is rejected with an exception, unlike a null root,
			// which returns null.
			if (null == objse) {
				throw new Exception("xml content is null");
			}
			for (int i = 0; i < objse.length; i++) {
				SimpleElement tse = (SimpleElement) objse[i];
				// The tag tests are separate ifs rather than else-ifs. A repeated tag overwrites
				// the value taken from an earlier one.
				if (tse.getTagName().equalsIgnoreCase("version")) {
					askinfo.setVersion(tse.getText());
				}
				if (tse.getTagName().equalsIgnoreCase("gateway_name")) {
					askinfo.setGateway_name(tse.getText());
				}
				if (tse.getTagName().equalsIgnoreCase("result")) {
					String errorcode = tse.getAttribute("errorcode");
					askinfo.setErrorcode(errorcode);
					// Any errorcode other than "0", including a missing attribute, reads the
					// message from the text of the result element's first child.
					if (!"0".equals(errorcode)) {
						askinfo.setErrormsg(((SimpleElement) tse
								.getChildElements()[0]).getText());
					}
				}
				if (tse.getTagName().equalsIgnoreCase("authplugins")) {
					Object[] objauth = tse.getChildElements();
					for (int j = 0; j < objauth.length; j++) {
						SimpleElement tmpse = (SimpleElement) objauth[j];
						setPlugin(tmpse, askinfo);
					}
				}
			}
		}
		return askinfo;
	}

	/**
	 * Only plugin elements with authmode "2" become a CertPlugin; other plugins are ignored. When
	 * several match, the last one processed replaces the earlier ones on askinfo.
	 */
	private static void setPlugin(SimpleElement tmpse, AskInfo askinfo) throws IOException {
		if (tmpse.getTagName().equalsIgnoreCase("plugin")) {
			if ("2".equals(tmpse.getAttribute("authmode"))) {
				CertPlugin plugin = new CertPlugin();
				plugin.setAuthmode(tmpse.getAttribute("authmode"));
				plugin.setTypeid(tmpse.getAttribute("typeid"));
				Object[] objtmp = tmpse.getChildElements();
				if (!CommonUtil.isEmpty(objtmp)) {
					for (int k = 0; k < objtmp.length; k++) {
						SimpleElement tmppluginse = (SimpleElement) objtmp[k];
						if (tmppluginse.getTagName().equalsIgnoreCase(
								"pluginconfig")) {
							// The pluginconfig text holds Base64-encoded XML, which is decoded and
							// parsed as its own UTF-8 document.
							String b64String = tmppluginse.getText();
							byte[] xmlConfig = Base64.decode(b64String);
							SimpleDOMParser sdpconf = new SimpleDOMParser();
							Reader readerconf = new BufferedReader(
									new InputStreamReader(
											new ByteArrayInputStream(xmlConfig),
											"UTF-8"));
							SimpleElement seconf = sdpconf.parse(readerconf);
							Object[] objconf = seconf.getChildElements();
							setOriginal(objconf, plugin);
						}
					}
				}
				askinfo.setCertplugin(plugin);
			}
		}
	}

	/**
	 * Looks in each settings element for original children and stores their val attribute. A later
	 * original overwrites an earlier one.
	 */
	private static void setOriginal(Object[] objconf, CertPlugin plugin) {
		if (!CommonUtil.isEmpty(objconf)) {
			for (int m = 0; m < objconf.length; m++) {
				SimpleElement tmpconfse = (SimpleElement) objconf[m];
				if (tmpconfse.getTagName().equalsIgnoreCase("settings")) {
					Object[] objsetting = tmpconfse.getChildElements();
					if (!CommonUtil.isEmpty(objsetting)) {
						for (int n = 0; n < objsetting.length; n++) {
							SimpleElement orgElement = (SimpleElement) objsetting[n];
							if (orgElement.getTagName().equalsIgnoreCase(
									"original")) {
								plugin.setOriginal(orgElement
										.getAttribute("val"));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 解析登录后返回的xml包
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static AuthResult parseAuthXml(byte[] xml) throws Exception {
		SimpleDOMParser sdp = new SimpleDOMParser();
		Reader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(xml), "UTF-8"));
		SimpleElement se = sdp.parse(reader);
		AuthResult authinfo = null;
		if (null != se) {
			authinfo = new AuthResult();
			Object[] objse = se.getChildElements();
			if (null == objse) {
				throw new Exception("xml content is null");
			}
			for (int i = 0; i < objse.length; i++) {
				SimpleElement tse = (SimpleElement) objse[i];
				if (tse.getTagName().equalsIgnoreCase("result")) {
					String errorcode = tse.getAttribute("errorcode");
					authinfo.setErrorcode(errorcode);
					// As in getAskInfo, a non-"0" or missing errorcode takes the message from the
					// result element's first child.
					if (!"0".equals(errorcode)) {
						authinfo.setErrormsg(((SimpleElement) tse
								.getChildElements()[0]).getText());
					}
				}
				if (tse.getTagName().equalsIgnoreCase("jit_settings")) {
					Object[] objsetting = tse.getChildElements();
					for (int j = 0; j < objsetting.length; j++) {
						SimpleElement settingse = (SimpleElement) objsetting[j];
						// setGwAddr is called for every setting but acts only on gateway_addr, so
						// the tag checks below are unaffected by it.
						setGwAddr(settingse, authinfo);
						if (settingse.getTagName().equalsIgnoreCase("token")) {
							authinfo.setToken(settingse.getAttribute("val"));
						}
						if (settingse.getTagName().equalsIgnoreCase("enckey")) {
							authinfo.setEnckey(settingse.getAttribute("val"));
						}
						if (settingse.getTagName().equalsIgnoreCase("otpseed")) {
							authinfo.setOtpseed(settingse.getAttribute("val"));
						}
						if (settingse.getTagName().equalsIgnoreCase("userid")) {
							authinfo.setUserid(settingse.getAttribute("val"));
						}
						/*token有效期*/
						if (settingse.getTagName().equalsIgnoreCase("tokenTTL")) {
							authinfo.setTokenTTL(settingse.getAttribute("val"));
						}

						//解析用户属性的信息
						if (settingse.getTagName().equalsIgnoreCase("userAttr")) {
							authinfo.setUserAttr(settingse.getAttribute("val"));
						}
					}
				}
				if (tse.getTagName().equalsIgnoreCase("applist")) {
					Object[] objapp = tse.getChildElements();
					// The array has one slot per applist child. Children that are not application
					// elements keep a blank AppInfo in their slot.
					AppInfo[] appinfo = new AppInfo[objapp.length];
					for (int j = 0; j < objapp.length; j++) {
						appinfo[j] = new AppInfo();
						SimpleElement appse = (SimpleElement) objapp[j];
						if (appse.getTagName().equalsIgnoreCase("application")) {
							setApplication(appinfo[j], appse);
						}
					}
					authinfo.setAppinfos(appinfo);
				}
			}
		}
		return authinfo;
	}

	/**
	 * 解析OAuth认证后返回的xml包
	 * 
	 * @param xml
	 * @return
	 * @throws Exception
	 */
	public static AuthResult parseOAuthXml(byte[] xml) throws Exception {
		SimpleDOMParser sdp = new SimpleDOMParser();
		Reader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(xml), "UTF-8"));
		SimpleElement se = sdp.parse(reader);
		AuthResult authinfo = null;
		if (null != se) {
			authinfo = new AuthResult();
			Object[] objse = se.getChildElements();
			if (null == objse) {
				throw new Exception("xml content is null");
			}
			for (int i = 0; i < objse.length; i++) {
				SimpleElement tse = (SimpleElement) objse[i];
				if (tse.getTagName().equalsIgnoreCase("returnCode")) {
					// A gateway success code of "00000000" is stored as "0", so callers can test
					// errorcode the same way as for parseAuthXml.
					if (tse.getText().equals("00000000")){
						authinfo.setErrorcode("0");
					}else
						authinfo.setErrorcode(tse.getText());
				}
				if (tse.getTagName().equalsIgnoreCase("returnMessage")) {
					authinfo.setErrormsg(tse.getText());
				}
				// The authorization code and token are stored only if a successful returnCode came
				// earlier in document order. If they appear before returnCode, they are skipped.
				if(tse.getTagName().equalsIgnoreCase("authorizationCode") && "0".equals(authinfo.getErrorcode())){
					authinfo.setAuthorizationCode(tse.getText());
				}
				if(tse.getTagName().equalsIgnoreCase("tokenId")&& "0".equals(authinfo.getErrorcode())){
					authinfo.setToken(tse.getText());
				}
			}
		}
		return authinfo;
	}

	/**
	 * Reads the port attribute of each proxyport under gateway_addr; the last one wins.
	 */
	private static void setGwAddr(SimpleElement settingse, AuthResult authinfo) {
		if (settingse.getTagName().equalsIgnoreCase("gateway_addr")) {
			Object[] gw_addr = settingse.getChildElements();
			for (int g = 0; g < gw_addr.length; g++) {
				SimpleElement gw_port = (SimpleElement) gw_addr[g];
				if (gw_port.getTagName().equalsIgnoreCase("proxyport")) {
					authinfo.setProxyPort(gw_port.getAttribute("port"));
				}

			}
		}
	}

	/**
	 * Copies the application element's attributes onto AppInfo, then processes its attributes and
	 * appaddress children.
	 */
	private static void setApplication(AppInfo app, SimpleElement appse) {
		app.setAppname(appse.getAttribute("appname"));
		app.setAppflag(appse.getAttribute("appflag"));
		app.setAlias(appse.getAttribute("alias"));
		app.setUrl(appse.getAttribute("url"));
		app.setAccess_type(appse.getAttribute("access_type"));
		app.setTrans_mode(appse.getAttribute("trans_mode"));
		app.setProtocol_type(appse.getAttribute("protocol_type"));
		Object[] appcs = appse.getChildElements();
		for (int n = 0; n < appcs.length; n++) {
			SimpleElement appce = (SimpleElement) appcs[n];
			if (appce.getTagName().equalsIgnoreCase("attributes")) {
				setAppAttributes(app, appce.getText());
			}
			if (appce.getTagName().equalsIgnoreCase("appaddress")) {
				setAppAddress(app,appce);
			}
		}
	}

	private static void setAppAttributes(AppInfo app, String attributes) {
		app.setAttributes(attributes);
		if (!CommonUtil.isEmpty(attributes)) {
			// The attribute text is decoded from Base64 with the platform default charset and
			// split into CRLF-separated lines of key:value. For example, "name:a:b" maps name to
			// "a:b", and a line "flag" maps flag to "".
			String[] attr_arr = new String(Base64.decode(attributes))
					.split("\r\n");
			for (String s : attr_arr) {
				// split only at the first colon so values may contain colons
				String[] key_value = s.split(":", 2);
				if (key_value.length > 1) {
					app.getAttributeMap().put(key_value[0], key_value[1]);
				}else{
					app.getAttributeMap().put(key_value[0], "");
				}
			}
		}
	}

	/**
	 * Appends one IpAddress per ip child and one PortScope per port inside tcpports to the
	 * application's address lists, keeping document order.
	 */
	private static void setAppAddress(AppInfo app, SimpleElement addressElement) {
		Object[] tmpobj = addressElement.getChildElements();
		for (int k = 0; k < tmpobj.length; k++) {
			SimpleElement tmpse = (SimpleElement) tmpobj[k];
			if(tmpse.getTagName().equalsIgnoreCase("ip")){
				IpAddress ip = new IpAddress();
				ip.setStartAddre(tmpse.getAttribute("start"));
				ip.setEndAddre(tmpse.getAttribute("end"));
				ip.setIsdomain(tmpse.getAttribute("isdomain"));
				ip.setRealip(tmpse.getAttribute("realip"));
				app.getAppAddress().getIpList().add(ip);
			}
			if(tmpse.getTagName().equalsIgnoreCase("tcpports")){
				Object[] tmpports = tmpse.getChildElements();
				for (int i = 0; i < tmpports.length; i++) {
					SimpleElement tmpport = (SimpleElement) tmpports[i];
					if(tmpport.getTagName().equalsIgnoreCase("port")){
						PortScope port = new PortScope();
						port.setStartPort(tmpport.getAttribute("start"));
						port.setEndPort(tmpport.getAttribute("end"));
						app.getAppAddress().getTcpPorts().add(port);
					}
				}
			}
		}
	}

	public static PKIInfo getPKIInfo(byte[] xml) throws Exception {
		SimpleDOMParser sdp = new SimpleDOMParser();
		Reader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(xml), "UTF-8"));
		SimpleElement se = sdp.parse(reader);
		PKIInfo pkiinfo = null;
		if (null != se) {
			pkiinfo = new PKIInfo();
			Object[] objse = se.getChildElements();
			if (null == objse) {
				throw new Exception("xml content is null");
			}
			for (int i = 0; i < objse.length; i++) {
				SimpleElement tse = (SimpleElement) objse[i];
				if (tse.getTagName().equalsIgnoreCase("version")) {
					pkiinfo.setVersion(tse.getText());
				}
				if (tse.getTagName().equalsIgnoreCase("result")) {
					pkiinfo.setErrorcode(tse.getAttribute("errorcode"));
					// The result element's text is stored as the message even when errorcode is
					// "0".
					pkiinfo.setErrormsg(tse.getText());
					// A non-zero errorcode stops the scan, so cert_download after it is not read.
					// Values from elements before it, such as version, are kept.
					if (!"0".equals(pkiinfo.getErrorcode())) {
						break;
					}
				}
				if (tse.getTagName().equalsIgnoreCase("cert_download")) {
					pkiinfo.setAddress(tse.getAttribute("address"));
					pkiinfo.setPort(tse.getAttribute("port"));
				}
			}
		}
		return pkiinfo;
	}
}
