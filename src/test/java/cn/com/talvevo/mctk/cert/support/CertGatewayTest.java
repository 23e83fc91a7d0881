package cn.com.talvevo.mctk.cert.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.cert.constant.CertAndroidAttrEnum;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.net.CertUrlUtil;
import cn.com.talvevo.mctk.cert.pojo.CertChange;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.QryMcsCert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import stubs.server.StandIns;

/** Job T2: an SM2 certificate applied for, downloaded, listed, queried, revoked, renewed, re-PINned and deleted via MCS. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertGatewayTest {
	/**
	 * Host, port and certificate type are passed on every MCS call in this class.
	 */
	private static final String HOST = "admin.notary.example";
	private static final int PORT = 50625;
	private static final String TYPE = "certApply_sm2_double";

	private CertSupport certs;

	@Before
	public void setUp() throws Exception {
		StandIns.stop();
		StandIns.start();
		// as CertUtils.getCertSupport
		CertUrlUtil.JSONMODEL_PATH = "api/mcs/v1";
		certs = TestToolkit.certSupport();
	}

	@Test
	public void applyDownloadRevokeRenewAndDeleteSm2Cert() throws Exception {
		String uniqueSign = "110101199001011234";
		// The PIN is the last six characters of the unique sign; for an 18-character sign that is
		// characters 12 to 17.
		String pin = uniqueSign.substring(uniqueSign.length() - 6);
		HashMap<String, String> name = new HashMap<>();
		name.put("name", "张三");
		certs.sendSmsWithIdentifyCode("13800000001", uniqueSign, TYPE, HOST, PORT, "android-id-1", name);
		CertEntry cert = download(uniqueSign, pin);
		// The server lists the holder's certificates; the first one must be in use and carry the
		// same serial as the locally stored entry.
		List<QryMcsCert> onServer = certs.getMcsCerts(HOST, PORT, TYPE, uniqueSign, name);
		QryMcsCert.CertInfo info = onServer.get(0).getCertInfo();
		assertEquals("Use", info.getCertStatus());
		assertEquals(cert.getStringSerialNumber(), info.getCertSN());

		// MainActivity.revokeServerCert: revoke, see it revoked, apply again with the old key's serial, download
		certs.certRevokeWithSN(info.getCertSN(), CertChange.Status.REVOKE, CertChange.Reason.CAUSE0, "重新下载", HOST, PORT);
		// The status query also accepts a null name map.
		assertEquals("Revoke", certs.getMcsCerts(HOST, PORT, TYPE, uniqueSign, null).get(0).getCertInfo().getCertStatus());
		// The new task refers to the revoked key by its double-certificate serial from the earlier
		// query.
		certs.createCertNewTaskWithOldKey("13800000001", uniqueSign, TYPE, HOST, PORT, "android-id-1",
				info.getDoublecertsn(), name);
		CertEntry renewed = download(uniqueSign, pin);
		// Renewal removes the old certificate from the local store, so the alias lookup returns
		// null.
		assertEquals("the old certificate is deleted locally", null, alias(cert.getAilas()));

		// The PIN change must succeed with the derived PIN; the delete must then succeed with the
		// new one.
		assertTrue(certs.changeCertPassword(renewed.getAilas(), pin, "654321"));
		assertTrue(certs.deleteCert(renewed.getAilas(), "654321"));
		assertEquals(null, alias(renewed.getAilas()));
	}

	/** CertUtils.executeDownloadCertByCode, then the stored certificate found by its subject (CertUtils.getCert). */
	private CertEntry download(String uniqueSign, String pin) throws Exception {
		// The first application record's identifier is the apply code that requestSM2Cert needs.
		String applyCode = certs.getCertApplyFromMCS508(HOST, PORT, TYPE, uniqueSign, null).getData().get(0).getIdentifier();
		EnumMap<CertAndroidAttrEnum, String> attrs = new EnumMap<>(CertAndroidAttrEnum.class);
		attrs.put(CertAndroidAttrEnum.USERID, "u1");
		attrs.put(CertAndroidAttrEnum.DEVICE_TYPE, "AndroidPhone");
		assertTrue(certs.requestSM2Cert(applyCode, pin, HOST, PORT, attrs));
		String serial = StandIns.mcs().certSerials(uniqueSign).get(0);
		for (CertEntry e : certs.getCertList()) {
			if (("CN=张三,T=" + uniqueSign + ",C=CN").equals(e.getSubject()) && serial.equals(e.getStringSerialNumber())) {
				return e;
			}
		}
		// No stored entry matched both subject and serial.
		throw new AssertionError("the issued certificate is not stored");
	}

	/**
	 * Linear scan of the local list by alias; returns null when absent, which the main test uses
	 * to prove deletion.
	 */
	private CertEntry alias(String alias) throws Exception {
		for (CertEntry e : certs.getCertList()) {
			if (alias.equals(e.getAilas())) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void unknownHolderAndWrongPinAreRefused() throws Exception {
		try {
			certs.getMcsCerts(HOST, PORT, TYPE, "no-such-holder", null);
			fail("a holder without certificates must be reported");
		} catch (PNXCertException e) {
			// the app starts a new application on this code
			assertEquals("C0100139", e.getErrorCode());
		}
		// Stores a certificate directly, without the gateway, to test the PIN rules.
		String alias = TestToolkit.storeSm2Cert(certs, "CN=Bob,C=CN", "123456");
		try {
			certs.changeCertPassword(alias, "000000", "654321");
			fail("a wrong PIN must not change the PIN");
		} catch (PNXCertException expected) {
		}
		// The original PIN still verifies, so the refused change left the PIN as it was.
		assertTrue(certs.verifyPwd(alias, "123456"));
	}
}
