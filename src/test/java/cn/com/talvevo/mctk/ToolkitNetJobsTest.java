package cn.com.talvevo.mctk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.handler.IAuthHandler;
import cn.com.talvevo.mctk.auth.manager.AuthAskSupport;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.auth.pojo.PassData;
import cn.com.talvevo.mctk.auth.pojo.UpdatePwdData;
import cn.com.talvevo.mctk.auth.utils.UiasUtil;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.cert.support.UIASCertSupport;
import cn.com.talvevo.mctk.cert.util.UnlockUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.handler.SoftHandler;
import cn.com.talvevo.mctk.os.context.PnxContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumMap;
import java.util.HashMap;

import stubs.server.IamServer;
import stubs.server.LicenceServer;
import stubs.server.McsServer;
import stubs.server.StandIns;
import stubs.server.UiasServer;

/**
 * Jobs T5-T8: gateway/IAM sign-in, proxies, UIAS certificates and device binding, licence register and unlock;
 * and T2 over the MCS gateway's XML protocol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolkitNetJobsTest {

	/**
	 * Host name passed with IamServer.PORT on every IAM call in this class.
	 */
	private static final String IAM = "iam.example";
	/**
	 * PIN protecting the stored certificate's key, reused as the PIN for the certificates the
	 * tests apply for.
	 */
	private static final String PWD = "246810";

	/** The key store of the crypto module as the sign-in handler, the way a toolkit user supplies one. */
	static final class SoftAuthHandler extends SoftHandler implements IAuthHandler {
		/**
		 * Copies the client's handler type, bind, context and storage manager, so the handler
		 * opens the same key store that storeSm2Cert wrote the certificate into.
		 */
		SoftAuthHandler(PNXClientContext client) {
			super(client);
			setHandlerType(HandlerTypeEnum.SOFT);
			setBind(client.getBind());
			setContext(client.getContext());
			setStorageManager(client.getStorageManager());
		}
	}

	/**
	 * Set by withCertificate, or directly by t7; tests that call neither leave it untouched.
	 */
	private PNXClientContext client;
	private String alias;

	@Before
	public void servers() {
		StandIns.start();
	}

	/** Behind the licence, with zhangsan's SM2 certificate stored; a sign-in support on its key store. */
	private AuthAskSupport withCertificate() throws Exception {
		client = TestToolkit.clientBehindLicence();
		// The alias returned here names the stored entry; authLogin, createAuthCredential and the
		// proxy tests pass it back to pick the key.
		alias = TestToolkit.storeSm2Cert(PNXCertContext.getInstance(client).createCertSupport(), "CN=zhangsan,C=CN", PWD);
		AuthAskSupport auth = new AuthAskSupport();
		// Binds the support to the client's context and bind value, so it sees the same stored
		// data as the client.
		auth.setbind(client.getContext(), client.getBind());
		auth.setAuthHandler(new SoftAuthHandler(client));
		return auth;
	}

	@Test
	public void t5GatewayCertificateLoginQrAuthorisationAndToken() throws Exception {
		AuthAskSupport auth = withCertificate();
		assertTrue(auth.authLogin(IAM, IamServer.PORT, alias, PWD));
		// checkToken answers "0" while the login token is live, and "1" after logout at the end of
		// the test.
		assertEquals("0", auth.checkToken(IAM, IamServer.PORT));

		String qr = StandIns.iam().newQrCode("oa");
		assertTrue(auth.ScanedQRcode(qr, IAM, IamServer.PORT));
		assertTrue(auth.qrAuthorize(qr, "", IAM, IamServer.PORT));
		assertEquals("zhangsan", StandIns.iam().qrUser(qr));

		AuthenticationSupport credentials = new AuthenticationSupport();
		credentials.setbind(client.getContext(), client.getBind());
		credentials.setAuthHandler(new SoftAuthHandler(client));
		assertEquals("zhangsan", StandIns.iam().checkCredential(credentials.createAuthCredential(alias, PWD, "oa")));

		// Logs out with the token from authLogin's result, which ends the session that checkToken
		// reported as live.
		assertTrue(auth.logout(auth.getAuthResult().getToken(), IAM, IamServer.PORT));
		assertEquals("1", auth.checkToken(IAM, IamServer.PORT));
	}

	@Test
	public void t5IamPasswordLoginResetAndRefusals() throws Exception {
		// Password sign-in needs no certificate, so this test binds a bare context with bind value
		// "0".
		PnxContext ctx = TestToolkit.context();
		AuthAskSupport auth = new AuthAskSupport();
		auth.setbind(ctx, "0");
		assertEquals("iam-u1", auth.authIAMUserLoginShare(IAM, IamServer.PORT, "zhangsan",
				auth.encryptPwd("zhangsan", "Iam@1234")).getUserid());
		String authCode = auth.authFirstUserPwd(IAM, IamServer.PORT, "zhangsan", auth.encryptPwd("zhangsan", "Iam@1234")).getData();
		auth.getSMSCode(IAM, IamServer.PORT, "zhangsan", "oa");
		assertEquals("iam-u1", auth.authSecondUserSMS(IAM, IamServer.PORT, "zhangsan", StandIns.iam().smsCode("zhangsan"),
				authCode).getUserid());
		// An unknown user and a wrong password are each refused with their own bracketed reason
		// prefix.
		assertRefused(auth, "nobody", "Iam@1234", "[1001]");
		assertRefused(auth, "zhangsan", "wrong", "[1002]");

		// getIAMUserPass returns JSON text whose userId and passId feed the reset requests that
		// follow.
		JSONObject info = JSON.parseObject(auth.getIAMUserPass(IAM, IamServer.PORT, "zhangsan", 1).getData());
		PassData pass = new PassData();
		pass.setUserId(info.getString("userId"));
		pass.setPassId(info.getString("passId"));
		pass.setSessionId("s1");
		pass.setNoticeType("sms");
		assertEquals("0", auth.sendIdentifying(IAM, IamServer.PORT, pass, 1).getCode());
		UpdatePwdData update = new UpdatePwdData();
		update.setUserId(pass.getUserId());
		update.setPassId(pass.getPassId());
		update.setSessionId("s1");
		update.setIdentifyingCode(StandIns.iam().identifyingCode(pass.getUserId()));
		update.setNewPassword("Iam@5678");
		assertEquals("0", auth.updateIAMPwd(IAM, IamServer.PORT, update, pass.getUserId(), 1).getCode());
		// After the update the new password logs in and the old one is refused, so the reset
		// really replaced it.
		assertEquals("iam-u1", auth.authIAMUserLoginShare(IAM, IamServer.PORT, "zhangsan",
				auth.encryptPwd("zhangsan", "Iam@5678")).getUserid());
		assertRefused(auth, "zhangsan", "Iam@1234", "[1002]");
	}

	/**
	 * Any return from the login fails the test. Only PNXAuthClientException is caught, so another
	 * exception type also fails it, and the assertion message shows the actual description.
	 */
	private static void assertRefused(AuthAskSupport auth, String user, String pwd, String reason) throws Exception {
		try {
			auth.authIAMUserLoginShare(IAM, IamServer.PORT, user, auth.encryptPwd(user, pwd));
			fail(user + " must be refused");
		} catch (PNXAuthClientException e) {
			assertTrue(e.getErrorDesc(), e.getErrorDesc().startsWith(reason));
		}
	}

	@Test
	public void t6ProxiesReportTheMissingNativeLibrary() throws Exception {
		// The order matters: the first proxy attempt happens before authLogin, and the later ones
		// after it, where the failure changes to the missing native library named in the
		// description.
		AuthAskSupport auth = withCertificate();
		try {
			auth.createProxyServer("app.example", 443);
			fail("no proxy before the gateway login");
		} catch (PNXAuthClientException e) {
			assertEquals("C0200503", e.getErrorCode());
		}
		assertTrue(auth.authLogin(IAM, IamServer.PORT, alias, PWD));
		try {
			auth.createProxyServer("app.example", 443);
			fail("the forward proxy needs its native library");
		} catch (PNXAuthClientException e) {
			assertEquals("C0200603", e.getErrorCode());
			assertTrue(e.getErrorDesc().contains("SecuritySocket"));
		}
		try {
			auth.createGMSSLProxyServer(IAM, IamServer.PORT);
			fail("the GMSSL proxy needs its native library");
		} catch (PNXAuthClientException e) {
			assertEquals("C0200603", e.getErrorCode());
			assertTrue(e.getErrorDesc().contains("GMSSLSocket"));
		}
	}

	@Test
	public void t7UiasCertificateApplyAndDeviceBinding() throws Exception {
		// No certificate is stored first: the UIAS support obtains one by SMS apply code.
		client = TestToolkit.clientBehindLicence();
		UIASCertSupport uias = PNXCertContext.getInstance(client).createUIASCertSupport();
		assertTrue(uias.sendSmsWithIdentifyCode("C1001", "uias.example", UiasServer.PORT).isSuccess());
		String code = StandIns.uias().applyCode("C1001");
		assertTrue(uias.requestSM2Cert(code, PWD, "uias.example", UiasServer.PORT));
		boolean issued = false;
		// The |= keeps issued true once any listed subject carries the customer id as CN.
		for (CertEntry c : uias.getCertList()) {
			issued |= c.getSubject().contains("CN=C1001");
		}
		assertTrue(issued);
		try {
			// Presenting the same apply code again is refused, so a code can be used only once.
			uias.requestSM2Cert(code, PWD, "uias.example", UiasServer.PORT);
			fail("an apply code is used once");
		} catch (PNXCertException e) {
			assertEquals("C0100103", e.getErrorCode());
		}

		UiasUtil util = UiasUtil.init(client.getContext());
		util.regInfo("uias.example", UiasServer.TLS_PORT, "guid-1", "dev-1");
		assertEquals("dev-1", StandIns.uias().boundDevice("guid-1"));
		// While the device is bound, getToken returns a six-character token for the given time
		// string; after unbinding, the same call is refused.
		assertEquals(6, util.getToken("guid-1", "dev-1", "202612171030").length());
		util.unRegInfo("uias.example", UiasServer.TLS_PORT, "guid-1", "dev-1");
		assertNull(StandIns.uias().boundDevice("guid-1"));
		try {
			util.getToken("guid-1", "dev-1", "202612171030");
			fail("no token without a bound device");
		} catch (PNXAuthClientException e) {
			assertEquals("C0200004", e.getErrorCode());
		}
	}

	@Test
	public void t8LicenceServerRefusesRegisterAndUnlock() throws Exception {
		// A client that has not passed the licence; register is run off the main thread by
		// thrownOffMainThread, and the throwable it returns is cast to the client exception.
		PNXClientContext fresh = TestToolkit.clientBeforeLicence();
		PNXClientException refused = (PNXClientException) TestToolkit.thrownOffMainThread(
				() -> fresh.register("lic.example", LicenceServer.PORT));
		assertEquals("C0400004", refused.getErrorCode());
		assertTrue(refused.getErrorDesc().contains("未获授权"));

		try {
			new UnlockUtil(TestToolkit.clientBehindLicence()).sendRequestForUnLock("lic.example", LicenceServer.PORT,
					"张三", "13800000001", "忘记PIN码");
			fail("the licence server grants no unlock");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[403]"));
		}
	}

	@Test
	public void t2XmlGatewayApplyDownloadAndRevoke() throws Exception {
		CertSupport certs = TestToolkit.certSupport();
		// JSONMODEL_PATH is a shared static field, so it is emptied only for this test and
		// restored in finally; CertGatewayTest sets its own value in setUp.
		String path = CertUrlUtil.JSONMODEL_PATH;
		CertUrlUtil.JSONMODEL_PATH = "";
		try {
			HashMap<String, String> name = new HashMap<String, String>();
			name.put("name", "王五");
			certs.sendSmsWithIdentifyCode("13800000003", "110101199003031234", "certApply_sm2_double", "ca.evidence.example",
					McsServer.PORT, "android-id-3", name);
			EnumMap<CertAndroidAttrEnum, String> attrs = new EnumMap<CertAndroidAttrEnum, String>(CertAndroidAttrEnum.class);
			attrs.put(CertAndroidAttrEnum.DEVICE_TYPE, "AndroidPhone");
			assertTrue(certs.requestSM2Cert(StandIns.mcs().applyCode("110101199003031234"), PWD, "ca.evidence.example",
					McsServer.PORT, attrs));
			CertEntry cert = null;
			// The loop keeps the last entry with the exact subject; if none matches, cert stays
			// null and the revoke call below throws.
			for (CertEntry e : certs.getCertList()) {
				cert = e.getSubject().equals("CN=王五,T=110101199003031234,C=CN") ? e : cert;
			}
			certs.certStatusChange(cert.getAilas(), PWD, CertChange.Status.REVOKE, CertChange.Reason.CAUSE0, "重新下载",
					"ca.evidence.example", McsServer.PORT);
			assertEquals("Revoke", StandIns.mcs().certStatus(cert.getSerialNumber().toString(16)));
			// After revocation the revoked alias no longer appears in the local list.
			for (CertEntry e : certs.getCertList()) {
				assertTrue(!e.getAilas().equals(cert.getAilas()));
			}
		} finally {
			CertUrlUtil.JSONMODEL_PATH = path;
		}
	}
}
