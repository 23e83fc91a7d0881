package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.app;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.valrizo.mobile.digitevidence.activity.ActiveAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.CertFileActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowCertDetail;
import cn.valrizo.mobile.digitevidence.activity.business.DemoSignActivity;
import cn.valrizo.mobile.digitevidence.utils.CertUtils;

import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.util.HashMap;
import java.util.List;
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

	private static final String U1_ID = "110101199001011234";
	private static final String U3_ID = "110101199203034567";

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServers();
		AppTestSupport.consentGiven();
		shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// CertUtils.getCertSupport re-initialises the toolkit at every step; LicContext keeps this state.
		TestToolkit.licenceState(TestToolkit.context(), false);
	}

	@Test
	public void certificateJobsEndAtTheLicenceRefusal() throws Exception {
		TestToolkit.licenceState(TestToolkit.context(), true);
		loggedInAsU3();
		CertFileActivity a = Robolectric.buildActivity(CertFileActivity.class).setup().get();
		ListView list = a.findViewById(R.id.enterpriseList);
		Exception refused = null;
		try {
			waitFor("the personal row", () -> list.getAdapter() != null && list.getAdapter().getView(0, null, list) != null);
		} catch (Exception e) {
			refused = e;
		}
		while (refused != null && !(refused instanceof PNXClientException)) {
			refused = (Exception) refused.getCause();
		}
		assertEquals("C0400015", ((PNXClientException) refused).getErrorCode());
	}

	@Test
	public void c4EnterpriseDetailLeadsToAppActivation() {
		loggedInAsU3();
		ShowCertDetail a = Robolectric.buildActivity(ShowCertDetail.class,
				new Intent(app(), ShowCertDetail.class).putExtra("enterpriseId", "e3")).setup().get();
		waitFor("the enterprise", () -> text(a, R.id.unitName).contains("示远物流有限公司"));
		assertEquals("统一信用码：91110000MA00000033 法定代表人：王五 证书有效期：2026-03-01 至 2028-12-31",
				texts(a.getWindow().getDecorView(), R.id.unitCode, R.id.unitPerson, R.id.unitDate));
		a.findViewById(R.id.selectedAppList).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActiveAppListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("e3", next.getStringExtra("enterpriseId"));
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
		for (String password : new String[] {"Wrong999", "Pass1234"}) {
			a.findViewById(R.id.btnSign).performClick();
			MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
			input.getInputEditText().setText(password);
			click(input, "确定");
			waitFor("the answer", () -> ShadowDialog.getLatestDialog() != input && ShadowDialog.getLatestDialog().isShowing());
			if (password.startsWith("Wrong")) {
				assertTrue(dialogText().contains("手机号或密码错误"));
				ShadowDialog.getLatestDialog().dismiss();
			}
		}
		waitFor("the signature", () -> dialogText().contains("签章完成"));
	}

	/** Has the gateway issue u1's personal certificate and the toolkit store it, as the certificate screens do. */
	private static void personalCertOnPhone() throws Exception {
		CertSupport certs = CertUtils.INSTANCE.getCertSupport(app(), "u1");
		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("name", "张三");
		certs.sendSmsWithIdentifyCode("13800000001", U1_ID, "certApply_sm2_double", "admin.notary.example", 50625,
				"test-device", attrs);
		assertTrue(CertUtils.INSTANCE.executeDownloadCertByCode(certs, "u1", U1_ID));
		assertNotNull(personalCert("张三", U1_ID, "u1"));
	}

	private static CertEntry personalCert(String name, String idNo, String userId) {
		return CertUtils.INSTANCE.getCert(app(), "CN=" + name + ",T=" + idNo + ",C=CN", userId);
	}

	/** The "login" preferences as LoginActivity writes them for the seeded user u3 (王五, certificates on the phone). */
	private static void loggedInAsU3() {
		app().getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("userName", "13800000003")
				.putString("password", "").putString("trueName", "王五").putString("userId", "u3")
				.putString("identifiedNumber", U3_ID).putBoolean("isLegalPerson", true).putInt("userType", 0).commit();
	}

	private static Map<String, Object> record(String table, String key, String value) {
		List<Map<String, Object>> rows = StandIns.api().records(table);
		return rows.stream().filter(r -> value.equals(r.get(key))).findFirst().orElseThrow(AssertionError::new);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String texts(View root, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(b.length() == 0 ? "" : " ").append(((TextView) root.findViewById(id)).getText());
		}
		return b.toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : allTexts(d.getWindow().getDecorView());
	}

	private static String allTexts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(allTexts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	private static void click(Dialog d, String label) {
		find(d.getWindow().getDecorView(), label).performClick();
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
