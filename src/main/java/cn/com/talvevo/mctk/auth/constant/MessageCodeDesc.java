/*
 * Maps authentication error codes to fixed descriptions. A static initialiser fills the map once,
 * when the class loads. PNXAuthClientException looks the description up here when it is given only
 * a code.
 */
package cn.com.talvevo.mctk.auth.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 认证模块错误码描述信息.
 */
public class MessageCodeDesc {

	/**
	 * Filled only in the static block below and only read afterwards.
	 */
	private static final Map<String, String> DESC = new HashMap<String, String>();

	static {
		DESC.put("C0000201", "原文为空");
		DESC.put("C0000501", "生成认证凭证失败");
		DESC.put("C0000503", "证书不存在");
		DESC.put("C0200000", "网关认证失败");
		DESC.put("C0200001", "网关请求失败");
		DESC.put("C0200002", "签名失败");
		DESC.put("C0200003", "解析网关响应失败");
		DESC.put("C0200004", "deviceId is empty");
		DESC.put("C0200005", "读取证书失败");
		DESC.put("C0200006", "未登录网关");
		DESC.put("C0200129", "二维码解析失败");
		DESC.put("C0200501", "IAM认证失败");
		DESC.put("C0200502", "IAM请求失败");
		DESC.put("C0200503", "令牌已过期,请重新认证");
		DESC.put("C0200601", "创建代理服务失败");
		DESC.put("C0200602", "appId为空");
		DESC.put("C0200603", "创建国密代理服务失败");
		DESC.put("C0200701", "密码为空");
	}

	/**
	 * @return the text of the code, or null for a code it does not know
	 */
	public static String getDesc(String code) {
		// HashMap.get also returns null for a null code, so callers may receive a null
		// description.
		return DESC.get(code);
	}
}
