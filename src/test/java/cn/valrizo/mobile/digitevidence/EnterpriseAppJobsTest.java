package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.DOCX;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.allTexts;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.app;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.clickItem;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.consentGiven;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.filled;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.find;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.freshServers;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.loggedInAsU1;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.main;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.open;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.type;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import cn.valrizo.mobile.digitevidence.activity.ActiveAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.AddEnterpriseActivity;
import cn.valrizo.mobile.digitevidence.activity.AddUserAutoSignActivity;
import cn.valrizo.mobile.digitevidence.activity.AutoSignAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.CompanyVerifyActivity;
import cn.valrizo.mobile.digitevidence.activity.ConfirmEnterpriseActivity;
import cn.valrizo.mobile.digitevidence.activity.EnterpriseHelperActivity;
import cn.valrizo.mobile.digitevidence.activity.EnterpriseInfoActivity;
import cn.valrizo.mobile.digitevidence.activity.IndustryAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.LawPersonVerifyActivity;
import cn.valrizo.mobile.digitevidence.activity.MyEnterpriseListActivity;
import cn.valrizo.mobile.digitevidence.activity.PreAddEnterpriseActivity;
import cn.valrizo.mobile.digitevidence.activity.SearchResultActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowAppInfoActivity;
import cn.valrizo.mobile.digitevidence.activity.UserAppListActivity;
import cn.valrizo.mobile.digitevidence.activity.UserAutoSignActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.SmtpServer;
import stubs.server.StandIns;

/** Jobs E1-E4 and P1-P6 of JOBS.md, through the app's screens and the stand-ins (API, mail). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterpriseAppJobsTest {

	@Before
	public void setUp() {
		freshServers();
		consentGiven();
		loggedInAsU1();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	@Test
	public void e1_applicationFormOpenedSharedAndMailed() throws Exception {
		// Registers two share targets that accept ACTION_SEND of the DOCX type in the default
		// category, so the app's share choices resolve to them; each activity is added before its
		// filter.
		for (String pkg : new String[] {"com.tencent.mm", "com.tencent.mobileqq"}) {
			ComponentName share = new ComponentName(pkg, pkg + ".Share");
			IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
			f.addCategory(Intent.CATEGORY_DEFAULT);
			f.addDataType(DOCX);
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(share);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(share, f);
		}
		AppTestSupport.wordViewerInstalled();
		PreAddEnterpriseActivity a = open(PreAddEnterpriseActivity.class, intent(PreAddEnterpriseActivity.class));
		a.findViewById(R.id.btnDownload).performClick();
		// The same list dialog is kept and clicked again for each later action (open, each share,
		// each mail), so it must stay shown throughout.
		Dialog list = shown("在线打开");
		click(list, "在线打开");
		// A missing file has length 0, so a positive length shows that the downloaded form landed
		// in the app's files dir under this name.
		File form = new File(a.getFilesDir(), "证书业务申请单.docx");
		assertTrue(form.length() > 0);
		AppTestSupport.viewerGets(a, form.getName());
		// Each pair holds the menu label and the package that the send intent must target.
		for (String[] to : new String[][] {{"分享到微信", "com.tencent.mm"}, {"分享到QQ", "com.tencent.mobileqq"}}) {
			click(list, "分享");
			click(shown(to[0]), to[0]);
			Intent sent = started(a);
			Uri doc = sent.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(to[1], sent.getPackage());
			assertEquals(DOCX, sent.getType());
			// The URI is built from the app's file provider authority, its "files" path and the
			// name as Uri.encode percent-encodes it; the read grant flag lets the target open it.
			assertEquals("content://cn.valrizo.mobile.digitevidence.fileprovider/files/" + Uri.encode(form.getName()), doc.toString());
			assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
		click(list, "发送邮箱");
		MaterialDialog address = (MaterialDialog) shown("Email地址");
		address.getInputEditText().setText("boss@firm.example");
		click(address, "确定");
		shown("发送完成");
		waitFor("the mail", () -> !StandIns.smtp().mails().isEmpty());
		SmtpServer.Mail mail = StandIns.smtp().mails().get(0);
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(mail.data.getBytes(StandardCharsets.UTF_8)));
		BodyPart file = ((Multipart) m.getContent()).getBodyPart(1);
		assertEquals(List.of("boss@firm.example"), mail.to);
		assertEquals("数字证据证书业务申请单", m.getSubject());
		// A non-ASCII attachment name arrives encoded, so it is decoded before comparing; the byte
		// count checks that the whole file was attached.
		assertEquals(form.getName(), MimeUtility.decodeText(file.getFileName()));
		assertEquals(form.length(), file.getInputStream().readAllBytes().length);
		// a mistyped address: no mail goes out, and the screen says so
		click(list, "发送邮箱");
		address = (MaterialDialog) shown("Email地址");
		address.getInputEditText().setText("boss@");
		click(address, "确定");
		shown("发送失败");
		// Still exactly one mail: the earlier one.
		assertEquals(1, StandIns.smtp().mails().size());
	}

	@Test
	public void e2_enterpriseCheckedDetailsTakenVerificationChosen() throws Exception {
		// Walks add, info and helper screens; the helper screen is then used twice, for company
		// and for legal-person verification.
		AddEnterpriseActivity add = open(AddEnterpriseActivity.class, intent(AddEnterpriseActivity.class));
		type(add, R.id.registerEnterpriseCode, "91110000MA00000099");
		type(add, R.id.registerEnterpriseName, "新建科技有限公司");
		type(add, R.id.registerLawPerson, "王五");
		type(add, R.id.registerLawCode, "110101198001013456");
		add.findViewById(R.id.btnNext).performClick();
		EnterpriseInfoActivity info = open(EnterpriseInfoActivity.class, started(add));
		// Each view's texts end in "|", so the four joined give name|code|person|id| in that
		// order.
		assertEquals("新建科技有限公司|91110000MA00000099|王五|110101198001013456|", allTexts(info.findViewById(R.id.txtEnterpriseName))
				+ allTexts(info.findViewById(R.id.txtEnterpriseCode)) + allTexts(info.findViewById(R.id.txtLawPersonName))
				+ allTexts(info.findViewById(R.id.txtLawPersonCode)));
		info.findViewById(R.id.btnNext).performClick();
		EnterpriseHelperActivity helper = open(EnterpriseHelperActivity.class, started(info));
		// endsWith allows other text in the view before the id number.
		assertTrue(allTexts(helper.findViewById(R.id.lawPersonNumber)).endsWith("110101198001013456|"));
		helper.findViewById(R.id.btnCompanyVerify).performClick();
		// getNextStartedActivity consumes each intent it returns, so the later started(helper)
		// yields the second screen that helper started.
		CompanyVerifyActivity company = open(CompanyVerifyActivity.class, started(helper));
		company.findViewById(R.id.btnFinish).performClick();
		click(shown("申请企业证书完成"), "确定");
		assertEquals(MainActivity.class.getName(), started(company).getComponent().getClassName());
		helper.findViewById(R.id.btnLawPersonVerify).performClick();
		LawPersonVerifyActivity law = open(LawPersonVerifyActivity.class, started(helper));
		// Reads the QR image's pixels as ints and decodes them with ZXing; this needs the native
		// graphics mode for real pixels.
		Bitmap qr = ((BitmapDrawable) ((ImageView) law.findViewById(R.id.qrcodeImage)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("https://www.baidu.com", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
		law.findViewById(R.id.btnSend).performClick();
		click(shown("通过短信转发测试完成，暂未对接"), "确定");
		// The send path ends by starting a screen with showPage "1".
		assertEquals("1", started(law).getStringExtra("showPage"));
	}

	@Test
	public void e3_assistantOfEnterpriseWithMainCertificate() {
		// u2 enters a code whose enterprise already has a main certificate; the two dialogs come
		// in this order before the app list opens.
		loggedInAs("u2");
		AddEnterpriseActivity add = open(AddEnterpriseActivity.class, intent(AddEnterpriseActivity.class));
		type(add, R.id.registerEnterpriseCode, "91110000MA00000022");
		add.findViewById(R.id.btnNext).performClick();
		click(shown("本企业的主证书已经被申请"), "确定");
		click(shown("请开始选择激活应用"), "确定");
		assertEquals(ActiveAppListActivity.class.getName(), started(add).getComponent().getClassName());
		// The join must be stored as a member record linking u2 to e2 with type 2.
		assertTrue(StandIns.api().records("members").stream().anyMatch(m -> "u2".equals(m.get("userId"))
				&& "e2".equals(m.get("enterpriseId")) && Integer.valueOf(2).equals(m.get("type"))));
	}

	@Test
	public void e4_legalPersonReviewsAndConfirmsEnterprise() {
		loggedInAs("u2");
		// u2 sees one enterprise awaiting confirmation; confirming hides the button and sets
		// isConfirm on e1's record.
		MyEnterpriseListActivity my = open(MyEnterpriseListActivity.class, intent(MyEnterpriseListActivity.class));
		ListView list = filled(my, R.id.enterpriseList);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).contains("示例科技有限公司|2026/06/01|未确认|"));
		clickItem(list, 0);
		ConfirmEnterpriseActivity c = open(ConfirmEnterpriseActivity.class, started(my));
		waitFor("the enterprise's papers", () -> {
			// The layout's placeholders are bitmaps too: the papers are in once the screen is filled
			// (Glide clears each view as it starts) and each view holds a bitmap again.
			if (allTexts(c.findViewById(R.id.txtLawPersonName)).equals("|")) {
				return false;
			}
			for (int id : new int[] {R.id.imgEnterprise, R.id.imgIdentifiedNumber1, R.id.imgIdentifiedNumber2}) {
				if (!(((ImageView) c.findViewById(id)).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
			}
			return true;
		});
		assertEquals("法人姓名：李四|", allTexts(c.findViewById(R.id.txtLawPersonName)));
		c.findViewById(R.id.btnConfirm).performClick();
		click(shown("您确认本企业的认证信息填写无误并通过吗？"), "确定");
		click(shown("确认完成"), "确定");
		assertEquals(View.GONE, c.findViewById(R.id.btnConfirm).getVisibility());
		assertTrue(StandIns.api().records("enterprises").stream().anyMatch(e -> "e1".equals(e.get("id"))
				&& Boolean.TRUE.equals(e.get("isConfirm"))));
	}

	@Test
	public void p1_industriesAndTheirApps() {
		MainActivity m = main();
		// The second industry row opens its app list; the title arrives later than the list, so it
		// is awaited separately.
		AdapterView<?> industries = filled(m, R.id.funcView);
		assertEquals(2, industries.getAdapter().getCount());
		assertTrue(row(industries, 1).contains("金融保险"));
		clickItem(industries, 1);
		IndustryAppListActivity i = open(IndustryAppListActivity.class, started(m));
		AdapterView<?> apps = filled(i, R.id.appList);
		waitFor("the industry's name", () -> allTexts(i.findViewById(R.id.titlebar)).contains("金融保险应用列表"));
		assertEquals("电子合同|示例科技有限公司|电子保单|示例科技有限公司|", row(apps, 0) + row(apps, 1));
		clickItem(apps, 1);
		// The tapped row's app id travels to the next screen as appInfoId.
		assertEquals("a3", started(i).getStringExtra("appInfoId"));
	}

	@Test
	public void p2_searchAppsByName() {
		MainActivity m = main();
		SearchView search = m.findViewById(R.id.txtSearch);
		// Submitting an empty query must start nothing; the next query matches both apps.
		search.setQuery("", true);
		assertNull(shadowOf(m).getNextStartedActivity());
		search.setQuery("电子", true);
		SearchResultActivity r = open(SearchResultActivity.class, started(m));
		AdapterView<?> apps = filled(r, R.id.appList);
		assertEquals("电子合同|示例科技有限公司|电子保单|示例科技有限公司|", row(apps, 0) + row(apps, 1));
		assertEquals(2, apps.getAdapter().getCount());
	}

	@Test
	public void p3_appDetailsWithMyLogEntries() {
		// Opens details of app a1 directly, which lists the logged-in user's single log entry for
		// it.
		ShowAppInfoActivity s = open(ShowAppInfoActivity.class, intent(ShowAppInfoActivity.class).putExtra("appInfoId", "a1"));
		ListView logs = filled(s, R.id.routineLogList);
		assertEquals("电子合同|", allTexts(s.findViewById(R.id.title)));
		assertEquals(1, logs.getAdapter().getCount());
		assertTrue(row(logs, 0).contains("电子合同|活动：文件签章|个人证书：张三|租房合同|"));
	}

	@Test
	public void p4_recentUsedAndPaidApps() {
		MainActivity m = main();
		AdapterView<?> recent = filled(m, R.id.commonView);
		assertEquals("电子合同|网上办事|电子保单|", row(recent, 0) + row(recent, 1) + row(recent, 2));
		UserAppListActivity u = open(UserAppListActivity.class, intent(UserAppListActivity.class));
		assertEquals(3, filled(u, R.id.appList).getAdapter().getCount());
		click(u.findViewById(R.id.appTab), "付费应用");
		// The paid tab puts a ListView under the same id, so wait for that type before reading it.
		waitFor("the paid apps", () -> u.findViewById(R.id.appList) instanceof ListView);
		ListView paid = filled(u, R.id.appList);
		assertEquals(1, paid.getAdapter().getCount());
		assertTrue(row(paid, 0).contains("电子合同|个人证书：张三|有效期至 2028-12-31|"));
	}

	@Test
	public void p5_feeModeOfTappedAppAndPayDetail() {
		// The confirm dialog shows the first app's fee mode and price; confirming adds a
		// DialogFragment tagged payDetailFragment.
		ActiveAppListActivity a = open(ActiveAppListActivity.class, intent(ActiveAppListActivity.class));
		ListView apps = filled(a, R.id.appList);
		assertEquals(2, apps.getAdapter().getCount());
		clickItem(apps, 0);
		Dialog d = shown("确认激活应用");
		assertTrue(allTexts(d.getWindow().getDecorView()).contains(
				"应用名称：电子合同|企业名称：示例科技有限公司|应用描述：在线签署具有法律效力的电子合同|收费模式：个人付费|副锁价格：50.0元/个|"));
		click(d, "确定");
		// The fragment is added before its view exists, so both must be there before its texts are
		// read.
		waitFor("the pay detail", () -> a.getSupportFragmentManager().findFragmentByTag("payDetailFragment") != null
				&& ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("payDetailFragment")).getView() != null);
		assertTrue(allTexts(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("payDetailFragment")).getView())
				.startsWith("付款详情|应用名称：电子合同\n收费模式：个人付费\n价格：100.0元|"));
	}

	@Test
	public void p6_autoSignAppsAndSchedule() {
		// The single auto-sign app opens its details, whose title bar gains the auto-sign action
		// only once loaded.
		AutoSignAppListActivity list = open(AutoSignAppListActivity.class, intent(AutoSignAppListActivity.class));
		AdapterView<?> apps = filled(list, R.id.appList);
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals("电子合同|示例科技有限公司|", row(apps, 0));
		clickItem(apps, 0);
		ShowAppInfoActivity info = open(ShowAppInfoActivity.class, started(list));
		waitFor("the auto-sign action", () -> find(info.findViewById(R.id.titlebar), "自动签名") != null);
		click(info.findViewById(R.id.titlebar), "自动签名");
		// Built with a controller so it can later be paused and resumed, as when returning to it
		// from the add screen.
		ActivityController<UserAutoSignActivity> user = Robolectric.buildActivity(UserAutoSignActivity.class, started(info)).setup();
		user.get().findViewById(R.id.btnAddAutoSign).performClick();
		AddUserAutoSignActivity add = open(AddUserAutoSignActivity.class, started(user.get()));
		schedule(add, "17:30");
		click(shown("设置成功"), "确定");
		// A saved schedule closes the add screen; the resume then lists the new schedule with its
		// weekdays and times.
		assertTrue(add.isFinishing());
		user.pause().resume();
		ListView schedules = filled(user.get(), R.id.autoSignList);
		assertEquals("周一、周三、周五 09:00-17:30|", row(schedules, 0));
	}

	@Test
	public void refusals_assistantTwiceAndScheduleEndingBeforeItStarts() {
		// u1 is already a member of this enterprise, so the app refuses to add them again after
		// the main-certificate notice.
		AddEnterpriseActivity add = open(AddEnterpriseActivity.class, intent(AddEnterpriseActivity.class));
		type(add, R.id.registerEnterpriseCode, "91110000MA00000011");
		add.findViewById(R.id.btnNext).performClick();
		click(shown("本企业的主证书已经被申请"), "确定");
		shown("您已是该企业的用户");
		AddUserAutoSignActivity sign = open(AddUserAutoSignActivity.class,
				intent(AddUserAutoSignActivity.class).putExtra("appInfoId", "a1"));
		// Ending at 08:00, before the 09:00 start, is refused and stores no auto-sign record.
		schedule(sign, "08:00");
		shown("时间段不正确");
		assertTrue(StandIns.api().records("userAutoSigns").isEmpty());
	}

	// ---- the user's hands and eyes

	/** Mondays, Wednesdays and Fridays from 09:00 until the given time, then confirm. */
	private static void schedule(AddUserAutoSignActivity a, String until) {
		// Ticks the boxes for weeks 1, 3 and 5, sets the picker dialog's two times, and checks the
		// shown range before confirming.
		for (int id : new int[] {R.id.checkWeek1, R.id.checkWeek3, R.id.checkWeek5}) {
			((CheckBox) a.findViewById(id)).setChecked(true);
		}
		a.findViewById(R.id.btnSelectTime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		TimePicker from = picker.findViewById(R.id.startTimePicker);
		TimePicker to = picker.findViewById(R.id.endTimePicker);
		from.setHour(9);
		from.setMinute(0);
		// until must be "HH:mm": "17:30" gives hour 17 from the first two chars and minute 30 from
		// index 3 on.
		to.setHour(Integer.parseInt(until.substring(0, 2)));
		to.setMinute(Integer.parseInt(until.substring(3)));
		picker.findViewById(R.id.btnTimeConfirm).performClick();
		assertEquals("09:00-" + until + "|", allTexts(a.findViewById(R.id.txtTime)));
		a.findViewById(R.id.confirm).performClick();
	}

	private static void loggedInAs(String userId) {
		// Mode 0 is MODE_PRIVATE; commit writes at once, so the next screen reads the new user.
		app().getSharedPreferences("login", 0).edit().putString("userId", userId).commit();
	}

	private static Intent intent(Class<?> c) {
		return new Intent(app(), c);
	}

	/** The next activity that a started (waits while the app's worker threads answer). */
	private static Intent started(Activity a) {
		// A one-element array lets the lambda keep the intent it polled; each call consumes one
		// started intent.
		Intent[] next = new Intent[1];
		waitFor("an activity started by " + a.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The latest dialog, once it shows the text. */
	private static Dialog shown(String text) {
		// Requiring isShowing keeps an earlier, dismissed dialog from matching.
		waitFor("a dialog showing " + text, () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& allTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, String text) {
		click(d.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		// find returns a view showing the text, or null, which fails with the message below.
		View v = find(root, text);
		assertTrue("nothing shows " + text, v != null);
		// a list row is clicked as a whole (the text sits inside it)
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	private static String row(AdapterView<?> l, int position) {
		// Builds a fresh row from the adapter with no recycled view, so its texts come from the
		// adapter's data at that position.
		return allTexts(l.getAdapter().getView(position, null, l));
	}
}
