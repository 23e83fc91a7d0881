// Stand-in server (test sources only) for the toolkit's licence server: https://<host>:18445/api/JabQueryService/v1/jab/
// mctkService (online licence register, XML) and .../jab/unlockApply (unlock apply, JSON). It holds no signing key
// and grants nothing: every register and every unlock apply is refused, with the reason computed from the request.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The licence server stand-in; it always refuses. */
public final class LicenceServer implements HttpHandler {
	public static final int PORT = 18445;
	private static final String PREFIX = "/api/JabQueryService/v1/jab/";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		if ((PREFIX + "mctkService").equals(path)) {
			Matcher m = Pattern.compile("<hardId>([^<]*)</hardId>").matcher(body);
			String hardId = m.find() ? m.group(1).trim() : "";
			String reason = hardId.isEmpty() ? "缺少设备标识" : "设备" + hardId + "未获授权";
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><head><version>1.0</version>"
					+ "<serviceType>mctkRegisterService</serviceType></head><body><rezult>false</rezult><errorMessage>"
					+ reason + "</errorMessage><hardId>" + hardId + "</hardId></body></message>";
			Http.send(ex, 200, "application/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if ((PREFIX + "unlockApply").equals(path)) {
			JSONObject r = JSON.parseObject(body);
			JSONObject reply = new JSONObject(true);
			String device = r == null ? null : r.getString("deviceId");
			boolean complete = device != null && !device.isEmpty() && r.getString("name") != null
					&& (r.getString("phone") != null || r.getString("email") != null);
			reply.put("code", complete ? "403" : "400");
			reply.put("message", complete ? "设备" + device + "无许可，解锁申请不予受理" : "申请信息不完整");
			Http.json(ex, reply);
		} else {
			Http.send(ex, 404, "text/plain;charset=UTF-8", "服务不存在".getBytes(StandardCharsets.UTF_8));
		}
	}
}
