/*
 * Drives the certificate and signing screens against the StandIns API and MCS servers and the
 * certificate toolkit. setUp resets the servers, stores consent, grants storage, sets the
 * toolkit's licence state to false and empties its key store folder. Each test logs in as u1 or u3
 * through preferences and, where needed, places a certificate with certOnPhone. It then opens a
 * screen and uses waitFor on list rows or the latest dialog for answers from worker threads.
 * Finally it checks the servers' records and the key store. certFileList, signAsU1, dialogText and
 * click hold the steps that several tests share.
 */
package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.allTexts;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.app;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.find;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.loggedInAs;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.record;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.valrizo.mobile.digitevidence.activity.ActiveAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.CertFileActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowCertDetail;
import cn.valrizo.mobile.digitevidence.activity.business.DemoSignActivity;
import cn.valrizo.mobile.digitevidence.activity.business.SignSealActivity;
import cn.valrizo.mobile.digitevidence.utils.CertUtils;

import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** Certificate and signing jobs from the app's screens against the API and MCS stand-ins: licence refusal, C4, S3. */
@RunWith(RobolectricTestRunner.class)
public class CertSignJobsTest {

	/**
	 * These match the identifiedNumber that loggedInAsU1 and loggedInAsU3 store and become the T=
	 * part of each personal certificate's subject.
	 */
	private static final String U1_ID = "110101199001011234";
	private static final String U3_ID = "110101199203034567";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServers();
		AppTestSupport.consentGiven();
		shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// CertUtils.getCertSupport re-initialises the toolkit at every step; LicContext keeps this state.
		TestToolkit.licenceState(TestToolkit.context(), false);
		// The toolkit's key store directory is a static that outlives each test's phone: start without certificates.
		File[] stored = PNXConfigConstant.CACHEDIR == null ? null : new File(PNXConfigConstant.CACHEDIR).listFiles();
		// stored is null when CACHEDIR is unset or names no folder, so the loop then runs zero
		// times.
		for (int i = 0; stored != null && i < stored.length; i++) {
			stored[i].delete();
		}
	}

	@Test
	public void certificateJobsEndAtTheLicenceRefusal() throws Exception {
		// The only test that sets licenceState to true, overriding setUp's false.
		TestToolkit.licenceState(TestToolkit.context(), true);
		loggedInAsU3();
		Exception refused = null;
		try {
			// The personal row is bound when getUser answers, which may be while the screen is still being set up.
			CertFileActivity a = Robolectric.buildActivity(CertFileActivity.class).setup().get();
			ListView list = a.findViewById(R.id.enterpriseList);
			waitFor("the personal row", () -> list.getAdapter() != null && list.getAdapter().getView(0, null, list) != null);
		} catch (Exception e) {
			refused = e;
		}
		// The failure may arrive wrapped, so the chain is walked through getCause. If no
		// PNXClientException is found, refused ends null and the cast below fails the test with a
		// NullPointerException.
		while (refused != null && !(refused instanceof PNXClientException)) {
			refused = (Exception) refused.getCause();
		}
		assertEquals("C0400015", ((PNXClientException) refused).getErrorCode());
	}

	@Test
	public void c1CertificatesDownloadedAfterLogin() {
		loggedInAsU3();
		// The hex string is only compared verbatim with the users record below; it is the
		// ANDROID_ID value the app reads.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a0e7d1b3c48");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("the device recorded", () -> "5f2c9a0e7d1b3c48".equals(record("users", "id", "u3").get("mobileId")));
		assertNotNull(personalCert("王五", U3_ID, "u3"));
		// Enterprise subjects put credit code and mobile joined by '-' in T=, unlike the personal
		// subject's bare ID number.
		assertNotNull(CertUtils.INSTANCE.getCert(app(), "CN=示远物流有限公司,T=91110000MA00000033-13800000003,C=CN", "u3"));
		assertNotNull(CertUtils.INSTANCE.getCert(app(), "CN=示范贸易有限公司,T=91110000MA00000022-13800000003,C=CN", "u3"));
		assertTrue(dialogText().contains("下载证书成功"));
	}

	@Test
	public void c2PersonalCertificateShownAndDownloadedAgain() throws Exception {
		loggedInAsU3();
		// An earlier phone holds u3's certificate; this one has none.
		certOnPhone("u3", "13800000003", U3_ID, "王五");
		// Deleting u3's certificate leaves the phone without one, while MCS still lists its
		// serial.
		CertUtils.INSTANCE.deleteCert(app(), "u3", U3_ID, personalCert("王五", U3_ID, "u3"));
		// The old serial is read before the download so its status can be checked as Revoke
		// afterwards.
		String old = StandIns.mcs().certSerials(U3_ID).get(0);
		ListView list = certFileList(0);
		View row = list.getChildAt(0);
		assertEquals("证书有效期：未知", ((TextView) row.findViewById(R.id.unitDate)).getText().toString());
		row.findViewById(R.id.btnDownloadCert).performClick();
		// Each toolkit call re-initialises it, so the test waits for the screen's answer, not the key store.
		waitFor("the download", () -> dialogText().contains("下载证书成功"));
		assertEquals("Revoke", StandIns.mcs().certStatus(old));
		CertEntry cert = personalCert("王五", U3_ID, "u3");
		// MCS lists serials as hex strings, so the string is parsed in base 16 to compare with the
		// certificate's BigInteger serial.
		assertEquals(new BigInteger(StandIns.mcs().certSerials(U3_ID).get(0), 16), cert.getSerialNumber());
		// The format uses the default time zone, the same zone the screen is expected to use for
		// its dates.
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
		assertEquals("证书持有者：王五 身份证号码：" + U3_ID + " 证书有效期：" + day.format(cert.getNotBefore()) + "至"
				+ day.format(cert.getNotAfter()) + " 证书颁发者：国密SM2 示例机构",
				texts(certFileList(0).getChildAt(0), R.id.unitName, R.id.unitCode, R.id.unitDate, R.id.unitIssuer));
	}

	@Test
	public void c3EnterpriseCertificatesListedAndOneDownloaded() {
		loggedInAsU3();
		ListView list = certFileList(1);
		// Row 0 is the enterprise where u3 is legal representative; row 1 carries the (副锁) suffix
		// and another representative, so row order matters.
		assertEquals("证书持有者：示远物流有限公司 统一信用码：91110000MA00000033 法定代表人：王五 证书有效期：未知",
				texts(list.getChildAt(0), R.id.unitName, R.id.unitCode, R.id.unitPerson, R.id.unitDate));
		assertEquals("证书持有者：示范贸易有限公司(副锁) 统一信用码：91110000MA00000022 法定代表人：张三 证书有效期：未知",
				texts(list.getChildAt(1), R.id.unitName, R.id.unitCode, R.id.unitPerson, R.id.unitDate));
		list.getChildAt(0).findViewById(R.id.btnDownloadCert).performClick();
		waitFor("the download", () -> dialogText().contains("下载证书成功"));
		String sn = StandIns.mcs().certSerials("91110000MA00000033-13800000003").get(0);
		CertEntry cert = CertUtils.INSTANCE.getCert(app(), "CN=示远物流有限公司,T=91110000MA00000033-13800000003,C=CN", "u3");
		assertEquals(new BigInteger(sn, 16), cert.getSerialNumber());
		// A freshly opened list is read, showing that the download button is hidden once the
		// certificate is on the phone.
		assertEquals(View.GONE, certFileList(1).getChildAt(0).findViewById(R.id.btnDownloadCert).getVisibility());
	}

	@Test
	public void c4EnterpriseDetailLeadsToAppActivation() {
		loggedInAsU3();
		ListView list = certFileList(1);
		AppTestSupport.clickItem(list, 0);
		// The item click only records the ShowCertDetail intent, so the test builds that activity
		// from the intent itself.
		ShowCertDetail a = AppTestSupport.open(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		waitFor("the enterprise", () -> text(a, R.id.unitName).contains("示远物流有限公司"));
		assertEquals("统一信用码：91110000MA00000033 法定代表人：王五 证书有效期：2026-03-01 至 2028-12-31",
				texts(a.getWindow().getDecorView(), R.id.unitCode, R.id.unitPerson, R.id.unitDate));
		a.findViewById(R.id.selectedAppList).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActiveAppListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("e3", next.getStringExtra("enterpriseId"));
	}

	@Test
	public void s2SignSealSignsTheAppsRequest() throws Exception {
		AppTestSupport.loggedInAsU1();
		personalCertOnPhone();
		SignSealActivity a = Robolectric.buildActivity(SignSealActivity.class, new Intent(app(), SignSealActivity.class)
				.putExtra("requestToken", "sign-token-1").putExtra("appId", "a1")).setup().get();
		// Both signing screens share these steps; only the note and the resulting signLogs record
		// differ.
		signAsU1(a, "租赁合同.pdf");
		Map<String, Object> log = record("signLogs", "token", "sign-token-1");
		assertEquals("finished u1 1", log.get("status") + " " + log.get("userId") + " " + log.get("certType"));
	}

	@Test
	public void s3DemoSignSignsTheDemoRequest() throws Exception {
		AppTestSupport.loggedInAsU1();
		personalCertOnPhone();
		DemoSignActivity a = Robolectric.buildActivity(DemoSignActivity.class, new Intent(app(), DemoSignActivity.class)
				.putExtra("requestToken", "demo-token-1").putExtra("appId", "a1")).setup().get();
		signAsU1(a, "购房合同.pdf");
		assertEquals("u1", record("signLogs", "token", "demo-token-1").get("referenceId"));
	}

	/** The signing screens' common steps: app and note shown, personal certificate picked, password asked. */
	private static void signAsU1(Activity a, String note) {
		waitFor("the app and the note", () -> text(a, R.id.txtAppName).equals("应用名称：电子合同")
				&& text(a, R.id.txtSignName).equals("签章说明：" + note));
		a.findViewById(R.id.btnSelectCert).performClick();
		waitFor("the certificate picker", () -> dialogText().contains("请选择证书"));
		click(ShadowDialog.getLatestDialog(), "确定");
		assertEquals("张三", text(a, R.id.txtCertName));
		// The wrong password goes first: its error dialog is checked and dismissed before the
		// correct one is entered.
		for (String password : new String[] {"Wrong999", "Pass1234"}) {
			a.findViewById(R.id.btnSign).performClick();
			MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
			input.getInputEditText().setText(password);
			click(input, "确定");
			// A new showing dialog, different from the password input, marks the server's answer
			// for either password.
			waitFor("the answer", () -> ShadowDialog.getLatestDialog() != input && ShadowDialog.getLatestDialog().isShowing());
			if (password.startsWith("Wrong")) {
				assertTrue(dialogText().contains("手机号或密码错误"));
				ShadowDialog.getLatestDialog().dismiss();
			}
		}
		waitFor("the signature", () -> dialogText().contains("签章完成"));
	}

	private static void personalCertOnPhone() throws Exception {
		certOnPhone("u1", "13800000001", U1_ID, "张三");
	}

	/** Has the gateway issue a personal certificate and the toolkit store it, as the certificate screens do. */
	private static void certOnPhone(String userId, String mobile, String idNo, String name) throws Exception {
		CertSupport certs = CertUtils.INSTANCE.getCertSupport(app(), userId);
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("name", name);
		certs.sendSmsWithIdentifyCode(mobile, idNo, "certApply_sm2_double", "admin.notary.example", 50625,
				"test-device", attrs);
		assertTrue(CertUtils.INSTANCE.executeDownloadCertByCode(certs, userId, idNo));
		assertNotNull(personalCert(name, idNo, userId));
	}

	/** CertFileActivity opened from the person page, one tab's (0 personal, 1 enterprise) list once bound. */
	private static ListView certFileList(int tab) {
		CertFileActivity a = Robolectric.buildActivity(CertFileActivity.class).setup().get();
		// The first row's issuer ending with "机构" shows the personal row is bound. After the tab
		// click, an issuer ending with "科技" shows the enterprise rows have replaced it.
		waitFor("the personal row", () -> issuer(a).endsWith("机构"));
		if (tab == 1) {
			((ViewGroup) a.findViewById(R.id.certTab)).getChildAt(1).performClick();
			waitFor("the enterprise rows", () -> issuer(a).endsWith("科技"));
		}
		return a.findViewById(R.id.enterpriseList);
	}

	private static String issuer(Activity a) {
		ListView list = a.findViewById(R.id.enterpriseList);
		// An empty string while no row exists keeps both endsWith checks false, so waitFor keeps
		// looping.
		return list == null || list.getChildCount() == 0 ? "" : AppTestSupport.text(list.getChildAt(0), R.id.unitIssuer);
	}

	private static CertEntry personalCert(String name, String idNo, String userId) {
		return CertUtils.INSTANCE.getCert(app(), "CN=" + name + ",T=" + idNo + ",C=CN", userId);
	}

	/** The "login" preferences as LoginActivity writes them for the seeded user u3 (王五, certificates on the phone). */
	private static void loggedInAsU3() {
		loggedInAs("13800000003", "王五", "u3", U3_ID, true, 0);
	}

	private static String text(Activity a, int id) {
		return AppTestSupport.text(a.getWindow().getDecorView(), id);
	}

	/**
	 * The texts of the given ids are joined with single spaces in argument order, for one-line
	 * assertions.
	 */
	private static String texts(View root, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(b.length() == 0 ? "" : " ").append(((TextView) root.findViewById(id)).getText());
		}
		return b.toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty string when no dialog exists or the latest one is dismissed, so contains-checks
		// in waitFor keep waiting.
		return d == null || !d.isShowing() ? "" : allTexts(d.getWindow().getDecorView());
	}

	private static void click(Dialog d, String label) {
		find(d.getWindow().getDecorView(), label).performClick();
	}

}
