// Stand-in server (test sources only) for UIAS, the toolkit's other certificate service (UIASCertSupport, UiasUtil):
// http://<host>:18080/mbl/toApply.do and mbl/applyAndDownload.do (form bodies, JSON replies), and device binding at
// https://<host>:18444/uias/uias/custom/bindDevice.do|removeDevice.do. Certificates are issued for the P10 received
// by the MCS stand-in's CA.
package stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The UIAS stand-in, with accessors for test code. */
public final class UiasServer implements HttpHandler {
	/** Plain HTTP (certificate apply), as UIASCertManager connects in mode 0. */
	public static final int PORT = 18080;
	/** HTTPS (device binding), as UiasUtil posts. */
	public static final int TLS_PORT = 18444;

	private final McsServer ca;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> applies = new HashMap<>();
	private final Map<String, String> devices = new HashMap<>();
	private HttpServer plain;
	private Http.Running tls;

	UiasServer(McsServer ca) {
		this.ca = ca;
	}

	synchronized void start() throws IOException {
		plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		plain.createContext("/", this);
		plain.start();
		try {
			tls = Http.start(TLS_PORT, this);
		} catch (IOException e) {
			plain.stop(0);
			plain = null;
			throw e;
		}
	}

	synchronized void stop() {
		if (plain != null) {
			plain.stop(0);
			tls.stop();
			plain = null;
			tls = null;
		}
	}

	// ---- accessors for test code

	/** The open apply code (sent to the applicant by SMS) of the customer number mId, or null. */
	public synchronized String applyCode(String mId) {
		for (Map.Entry<String, String> e : applies.entrySet()) {
			if (e.getValue().equals(mId)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The device bound to the user guid, or null. */
	public synchronized String boundDevice(String guid) {
		return devices.get(guid);
	}

	// ---- transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// The toolkit sends the form unencoded (Base64 P10s keep their '+'), so values are taken as they are.
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1).trim());
			}
		}
		String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		JSONObject reply;
		synchronized (this) {
			switch (path) {
			case "/mbl/toApply.do":
				reply = toApply(form.get("mId"));
				break;
			case "/mbl/applyAndDownload.do":
				reply = applyAndDownload(form);
				break;
			case "/uias/uias/custom/bindDevice.do":
				reply = bind(form.get("guid"), form.get("deviceId"));
				break;
			case "/uias/uias/custom/removeDevice.do":
				reply = unbind(form.get("guid"), form.get("deviceId"));
				break;
			default:
				Http.send(ex, 404, "text/plain;charset=UTF-8", "服务不存在".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		Http.json(ex, reply);
	}

	// ---- services

	/** toApply.do: records an application of customer mId and makes its apply code. */
	private JSONObject toApply(String mId) {
		if (mId == null || mId.isEmpty()) {
			return reply(false, "缺少客户号");
		}
		applies.values().remove(mId);
		applies.put(String.format("%08d", random.nextInt(100000000)), mId);
		return reply(true, "申请码已发送");
	}

	/** applyAndDownload.do: issues, for an open apply code (mCode), a certificate for each P10 sent. */
	private JSONObject applyAndDownload(Map<String, String> form) {
		String mId = applies.remove(form.getOrDefault("mCode", ""));
		if (mId == null) {
			return reply(false, "申请码不存在或已使用");
		}
		List<JSONObject> certs = new ArrayList<>();
		try {
			for (String field : new String[] {"p10", "sm2_p10", "rsa_p10"}) {
				String p10 = form.get(field);
				if (p10 != null && !p10.isEmpty()) {
					JSONObject c = new JSONObject(true);
					c.put("type", field.startsWith("rsa") || field.equals("p10") && rsa(p10) ? "RSA" : "SM2");
					c.put("p7b", ca.issueP7b(p10, mId, mId));
					certs.add(c);
				}
			}
		} catch (RuntimeException e) {
			return reply(false, "证书签发失败: " + e.getMessage());
		}
		if (certs.isEmpty()) {
			return reply(false, "缺少P10");
		}
		JSONObject r = reply(true, "");
		r.put("array", certs);
		return r;
	}

	private static boolean rsa(String p10) {
		try {
			return PKCSObjectIdentifiers.rsaEncryption.equals(new PKCS10CertificationRequest(Base64.getMimeDecoder()
					.decode(p10)).getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm());
		} catch (IOException e) {
			return false;
		}
	}

	private JSONObject bind(String guid, String deviceId) {
		if (guid == null || guid.isEmpty() || deviceId == null || deviceId.isEmpty()) {
			return reply(false, "缺少用户或设备");
		}
		String bound = devices.get(guid);
		if (bound != null && !bound.equals(deviceId)) {
			return reply(false, "用户已绑定其他设备");
		}
		devices.put(guid, deviceId);
		return reply(true, "绑定成功");
	}

	private JSONObject unbind(String guid, String deviceId) {
		if (deviceId == null || !deviceId.equals(devices.get(guid))) {
			return reply(false, "设备未绑定");
		}
		devices.remove(guid);
		return reply(true, "解绑成功");
	}

	private static JSONObject reply(boolean success, String message) {
		JSONObject o = new JSONObject(true);
		o.put("success", success);
		o.put("message", message);
		return o;
	}
}
