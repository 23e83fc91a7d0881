/*
 * Robolectric tests that drive the app's screens end to end against the StandIns API server. They
 * cover QR scanning into signing or face login, the sign-log service, the seal list, app-fee
 * payment, announcements, help messages, tasks, logs, about and settings, update install, sharing,
 * photo picking, network loss and crash handling. Every test starts from freshServers() and
 * consentGiven(), and the servers are stopped afterwards, so no test sees another's records.
 * Private helpers pop started activities, read the latest dialog's text, click views by their text
 * and feed the camera a generated QR frame. Asynchronous replies are awaited with waitFor
 * conditions on what the screen shows.
 */
package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.allTexts;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.app;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.clickItem;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.consentGiven;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.filled;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.freshServers;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.loggedInAsU1;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.main;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.open;
import static cn.valrizo.mobile.digitevidence.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.valrizo.mobile.digitevidence.activity.AboutActivity;
import cn.valrizo.mobile.digitevidence.activity.AnnouncementList;
import cn.valrizo.mobile.digitevidence.activity.AnnouncementListByTypeActivity;
import cn.valrizo.mobile.digitevidence.activity.AppFeeActivity;
import cn.valrizo.mobile.digitevidence.activity.BottomTabLayoutActivity;
import cn.valrizo.mobile.digitevidence.activity.CheckFaceLoginActivity;
import cn.valrizo.mobile.digitevidence.activity.HelperMessageListActivity;
import cn.valrizo.mobile.digitevidence.activity.IndustryListActivity;
import cn.valrizo.mobile.digitevidence.activity.LoginActivity;
import cn.valrizo.mobile.digitevidence.activity.PersonAppLogListActivity;
import cn.valrizo.mobile.digitevidence.activity.QrcodeActivity;
import cn.valrizo.mobile.digitevidence.activity.RoutineLogListActivity;
import cn.valrizo.mobile.digitevidence.activity.SelectPicPopupActivity;
import cn.valrizo.mobile.digitevidence.activity.SettingActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowAnnouncementActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowHelperMessageActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowShareActivity;
import cn.valrizo.mobile.digitevidence.activity.ShowWordActivity;
import cn.valrizo.mobile.digitevidence.activity.SignActivity;
import cn.valrizo.mobile.digitevidence.activity.business.SignSealActivity;
import cn.valrizo.mobile.digitevidence.service.CheckSignLogService;
import cn.valrizo.mobile.digitevidence.utils.HttpUtils;
import cn.valrizo.mobile.digitevidence.wxapi.WXPayEntryActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.channel.MMessageActV2;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandIns;

/** Jobs S1, S4, S5, F1, N1-N4, M1-M6 of JOBS.md, through the app's screens and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscJobsTest {

	/**
	 * Runs before every test, so each one starts with fresh servers and consent already given.
	 */
	@Before
	public void setUp() {
		freshServers();
		consentGiven();
	}

	/**
	 * Runs after every test, pass or fail, so the servers of one test do not outlive it.
	 */
	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * Pops the next activity intent Robolectric recorded. Each call consumes one, so a test reads
	 * started screens in the order they were started. It fails the test instead of returning null
	 * when nothing was started.
	 */
	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("no activity started", i);
		return i;
	}

	/**
	 * Returns the text of every view in the latest dialog's window, or an empty string when no
	 * dialog has appeared yet. A waitFor condition using contains() therefore stays false instead
	 * of throwing.
	 */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : allTexts(d.getWindow().getDecorView());
	}

	/** Clicks the view whose text (or whose child's text) is the given one. */
	private static boolean clickText(View v, String text) {
		// Only a TextView whose whole text equals the given one matches. contentEquals compares
		// the CharSequence as it stands, without converting it to a String first.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			View c = v;
			// Climbs to the nearest ancestor that has a click listener, since a label often sits
			// inside the clickable container. The loop ends at the root, whose parent is not a
			// View.
			while (!c.hasOnClickListeners() && c.getParent() instanceof View) {
				c = (View) c.getParent();
			}
			// performClick reports whether a listener ran. When no view up the chain had one, the
			// result is false and the search goes on with the remaining siblings.
			return c.performClick();
		}
		// Searches depth first in child order, so the first match in layout order is the one
		// clicked.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A camera frame (NV21) that shows the QR code of the text. */
	private static void showToCamera(QrcodeActivity q, String text) throws Exception {
		// The preview container's first child holds the opened Camera in a private field named
		// camera, which is read by reflection.
		ViewGroup preview = q.findViewById(R.id.qrcodePreview);
		Camera camera = ReflectionHelpers.getField(preview.getChildAt(0), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn as a square three quarters of the shorter side; for a 640x480 preview,
		// side is 480*3/4 = 360.
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 4;
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// An NV21 frame holds w*h luma bytes followed by half as many interleaved chroma bytes,
		// hence w*h*3/2, which is 460800 for 640x480.
		byte[] nv21 = new byte[w * h * 3 / 2];
		// Filling with 128 puts the chroma at its mid value, a colourless image. The loop below
		// then writes only the luma plane.
		java.util.Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Centres the square: for 640x480 with side 360, the code starts at x 140 and y
				// 60.
				int qx = x - (w - side) / 2, qy = y - (h - side) / 2;
				// Pixels outside the square count as light, which leaves a blank margin around the
				// code.
				boolean dark = qx >= 0 && qy >= 0 && qx < side && qy < side && m.get(qx, qy);
				nv21[y * w + x] = (byte) (dark ? 16 : 235);
			}
		}
		// Hands the frame to the preview callback the scanner registered, then idles the main
		// looper so work it posted runs before the test checks.
		shadowOf(camera).invokePreviewCallback(nv21);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The scanner on a phone with a front (0) and a back (1) camera. */
	private static QrcodeActivity scanner(Intent i) {
		// Both cameras are registered before open(), so they exist when the activity starts.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(1, back);
		return open(QrcodeActivity.class, i);
	}

	@Test
	public void s1_scanFromHomeOpensWhatTheCodeNames() throws Exception {
		loggedInAsU1();
		MainActivity m = main();
		// Item 0 of the Home shortcut grid starts the scan. With the camera not yet granted, the
		// activity first asks for it.
		AdapterView<?> grid = m.findViewById(R.id.shortcutView);
		grid.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.CAMERA, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
		int code = shadowOf(m).getLastRequestedPermission().requestCode;
		// Grants the permission in the shadow and replays the result with the activity's own
		// request code; 0 is PackageManager.PERMISSION_GRANTED.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		m.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {0});
		// Only after the grant does Home start the scanner.
		Intent scan = next(m);
		assertEquals(QrcodeActivity.class.getName(), scan.getComponent().getClassName());

		// The same scan intent is reused for each scanner below.
		QrcodeActivity q = scanner(scan);
		// The back camera, registered as id 1 in scanner(), is the one opened.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		showToCamera(q, "{\"type\":\"sign\",\"requestToken\":\"seal-token-1\",\"appId\":\"a3\"}");
		Intent sign = next(q);
		assertEquals(SignSealActivity.class.getName(), sign.getComponent().getClassName());
		assertEquals("seal-token-1", sign.getStringExtra("requestToken"));
		// A sign payload also starts CheckSignLogService and finishes the scanner.
		assertEquals(CheckSignLogService.class.getName(), shadowOf(q).getNextStartedService().getComponent().getClassName());
		assertTrue(q.isFinishing());

		q = scanner(scan);
		// A face-login payload goes to CheckFaceLoginActivity with the token taken from the JSON.
		showToCamera(q, "{\"type\":\"faceLogin\",\"token\":\"web-42\"}");
		Intent face = next(q);
		assertEquals(CheckFaceLoginActivity.class.getName(), face.getComponent().getClassName());
		assertEquals("web-42", face.getStringExtra("token"));

		// Not logged in: the login screen comes first (callbackType 1), then back to the scanner's payload.
		app().getSharedPreferences("login", 0).edit().clear().commit();
		q = scanner(scan);
		showToCamera(q, "{\"type\":\"sign\",\"requestToken\":\"seal-token-1\",\"appId\":\"a3\"}");
		Intent login = next(q);
		assertEquals(1, login.getIntExtra("callbackType", 0));
		// Logs in through the real form. The success dialog is confirmed before LoginActivity is
		// expected to start the scanner again.
		LoginActivity l = open(LoginActivity.class, login);
		((TextView) l.findViewById(R.id.loginAccountValue)).setText("13800000001");
		((TextView) l.findViewById(R.id.password)).setText("Pass1234");
		l.findViewById(R.id.btnLogin).performClick();
		waitFor("logged in", () -> dialogText().contains("登录成功"));
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(R.string.confirm));
		Intent back = next(l);
		assertEquals(QrcodeActivity.class.getName(), back.getComponent().getClassName());
		// The reopened scanner goes straight to signing without a camera frame, so the intent it
		// was given carries the payload scanned before login.
		QrcodeActivity again = open(QrcodeActivity.class, back);
		assertEquals(SignSealActivity.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	public void s4_serviceHandsTheFileHashToTheSigningScreen() {
		// These are the headers and query of the updateSignLog call: the app's credentials from
		// resources, and the certificate chosen for request seal-token-1.
		Map<String, String> headers = new HashMap<>();
		headers.put("appId", app().getString(R.string.appId));
		headers.put("appSecret", app().getString(R.string.appSecret));
		Map<String, String> chosen = new HashMap<>();
		chosen.put("appId", "a3");
		chosen.put("requestToken", "seal-token-1");
		chosen.put("userId", "u1");
		chosen.put("certType", "1");
		loggedInAsU1();
		// The handleJson extra gives the scanner its payload directly, with no camera frame.
		QrcodeActivity q = open(QrcodeActivity.class, new Intent(app(), QrcodeActivity.class)
				.putExtra("handleJson", "{\"type\":\"sign\",\"requestToken\":\"seal-token-1\",\"appId\":\"a3\"}"));
		assertEquals(SignSealActivity.class.getName(), next(q).getComponent().getClassName());
		// Builds the service from the intent the scanner started, then runs onCreate and one start
		// command with startId 1.
		Robolectric.buildService(CheckSignLogService.class, shadowOf(q).getNextStartedService()).create().startCommand(0, 1);
		// No hash yet: the next ask waits on the main looper, not by holding the main thread.
		waitFor("the next ask", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		// The signing screen has sent the chosen certificate, as SignSealActivity does; the request now has its hash.
		HttpUtils.sendGetMessage("https://sign-service.example:8443/evidence//api/routine/updateSignLog", chosen, "UTF-8", headers);
		waitFor("the signing screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SignSealActivity.class.getName(), i.getComponent().getClassName());
		// The hash must equal the one stored in the signLogs record at index 1.
		assertEquals(StandIns.api().records("signLogs").get(1).get("fileHash"), i.getStringExtra("fileHash"));
		// The service starts the signing screen from a non-activity context, which Android only
		// allows with FLAG_ACTIVITY_NEW_TASK.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void s5_enterpriseTabShowsEachSeal() {
		loggedInAsU1();
		SignActivity a = open(SignActivity.class, new Intent(app(), SignActivity.class));
		// The personal tab loads first (its loading dialog closes when the signature arrives).
		waitFor("personal tab", () -> !ShadowDialog.getLatestDialog().isShowing());
		ViewGroup tabs = a.findViewById(R.id.certTab);
		// Child 1 of certTab is the enterprise tab.
		tabs.getChildAt(1).performClick();
		ListView list = filled(a, R.id.enterpriseList);
		// There are two rows, one for each enterprise seal the server holds.
		assertEquals(2, list.getAdapter().getCount());
		// Rows exist only after the ListView lays out, so the test waits before reading child 0.
		waitFor("rows", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertTrue(allTexts(row).contains("示范贸易有限公司"));
		// The stamp image arrives after the row's text, so its drawable is awaited separately.
		waitFor("seal image", () -> ((ImageView) row.findViewById(R.id.imgStamp)).getDrawable() != null);
	}

	@Test
	public void f1_unpaidAppFeeWithAlipayAndWeChat() throws Exception {
		loggedInAsU1();
		// The fee screen fetches its order using the app, user and enterprise ids.
		Intent fee = new Intent(app(), AppFeeActivity.class).putExtra("appId", "a3").putExtra("userId", "u1").putExtra("enterpriseId", "e2");
		AppFeeActivity a = open(AppFeeActivity.class, fee);
		// The order number shows up once the server's reply has been handled.
		waitFor("order", () -> ((TextView) a.findViewById(R.id.txtOrderNo)).getText().toString().contains("NO"));
		assertEquals("订单金额：200.00", ((TextView) a.findViewById(R.id.txtAmount)).getText().toString());
		// Drops the four characters in front of the number, so orderNo matches the orders record
		// key used below.
		String orderNo = ((TextView) a.findViewById(R.id.txtOrderNo)).getText().toString().substring(4);

		// Pressing pay with no method chosen only asks the user to choose one.
		a.findViewById(R.id.BtnPay).performClick();
		assertTrue(dialogText().contains("请选择支付方式"));

		a.findViewById(R.id.radioWePay).performClick();
		a.findViewById(R.id.BtnPay).performClick();
		// Paying with the radioWePay choice makes the server give the order a prepay id.
		waitFor("WeChat order", () -> StandIns.api().records("orders").get(0).get("prepayId") != null);
		// WeChat answers through WXPayEntryActivity: the payment did not go through.
		PayResp resp = new PayResp();
		resp.errCode = -1;
		// The response travels in the SDK's own bundle and MMessageActV2 message, the way
		// WXPayEntryActivity receives it from outside the app.
		android.os.Bundle b = new android.os.Bundle();
		resp.toBundle(b);
		b.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app().getPackageName();
		args.targetClassName = WXPayEntryActivity.class.getName();
		args.bundle = b;
		MMessageActV2.send(app(), args);
		// The message is recorded as a started activity. Opening it runs WXPayEntryActivity, and
		// idling lets its error dialog show.
		open(next(a));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(dialogText().contains("支付发生错误，请到我的订单查看详情"));
		// The failed payment leaves the order unpaid.
		assertEquals(false, StandIns.api().records("orders").get(0).get("paid"));

		// Alipay: the stand-in's order string goes to the served SDK's PayTask; without the Alipay app it does not pay.
		a.findViewById(R.id.radioAlipay).performClick();
		a.findViewById(R.id.BtnPay).performClick();
		waitFor("Alipay's answer", () -> dialogText().contains("支付失败"));

		// Once the order is paid (the test writes its record, as the provider's notice would), it is not billed again.
		StandIns.api().update("orders", "orderNo", orderNo, "paid", true);
		// A third press, on the now paid order, is refused instead of starting a payment.
		a.findViewById(R.id.BtnPay).performClick();
		waitFor("refusal", () -> dialogText().contains("订单已支付"));
	}

	@Test
	public void n1_announcements() {
		loggedInAsU1();
		MainActivity m = main();
		// The Home banner links to an announcement and to a category.
		RecyclerView banner = (RecyclerView) ((ViewGroup) m.findViewById(R.id.homeBanner)).getChildAt(0);
		// Three pages are expected once the banner data has loaded.
		waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getItemCount() == 3);
		@SuppressWarnings("unchecked")
		RecyclerView.Adapter<RecyclerView.ViewHolder> pages = (RecyclerView.Adapter<RecyclerView.ViewHolder>) banner.getAdapter();
		// Binds pages by hand into one holder instead of waiting for layout, so page 0 and then
		// page 1 can be clicked on the same view.
		RecyclerView.ViewHolder page = pages.createViewHolder(banner, 0);
		pages.bindViewHolder(page, 0);
		page.itemView.findViewById(R.id.imageView).performClick();
		// Page 0 opens an announcement by id, while page 1 opens a category by its type id.
		assertEquals("n1", next(m).getStringExtra("announcementId"));
		pages.bindViewHolder(page, 1);
		page.itemView.findViewById(R.id.imageView).performClick();
		assertEquals("t2", next(m).getStringExtra("announcementTypeId"));

		// On the announcement tab there are two categories. The second holds two announcements,
		// and the first of those is opened.
		m.toAnnouncement();
		ListView types = filled(m, R.id.announcementList);
		assertEquals(2, types.getAdapter().getCount());
		clickItem(types, 1);
		AnnouncementListByTypeActivity byType = open(next(m));
		ListView list = filled(byType, R.id.announcementList);
		assertEquals(2, list.getAdapter().getCount());
		clickItem(list, 0);
		ShowAnnouncementActivity show = open(next(byType));
		waitFor("announcement", () -> "电子签名法要点".contentEquals(((TextView) show.findViewById(R.id.title)).getText()));

		// The flat list shows four announcements.
		AnnouncementList flat = open(AnnouncementList.class, new Intent(app(), AnnouncementList.class));
		ListView all = filled(flat, R.id.announcementList);
		assertEquals(4, all.getAdapter().getCount());
	}

	@Test
	public void n2_helperMessages() {
		// Opened without logging in. The list has four messages, and item 2 opens a detail screen
		// whose title is awaited.
		HelperMessageListActivity a = open(HelperMessageListActivity.class, new Intent(app(), HelperMessageListActivity.class));
		ListView list = filled(a, R.id.helpList);
		assertEquals(4, list.getAdapter().getCount());
		clickItem(list, 2);
		ShowHelperMessageActivity show = open(next(a));
		waitFor("message", () -> "忘记密码怎么办".contentEquals(((TextView) show.findViewById(R.id.title)).getText()));
	}

	@Test
	public void n3_tasks() throws Exception {
		loggedInAsU1();
		MainActivity m = main();
		// The task tab opens on the pending list, which has two entries.
		m.toTask();
		ListView pending = filled(m, R.id.taskList);
		assertEquals(2, pending.getAdapter().getCount());
		assertTrue(allTexts(pending.getAdapter().getView(0, null, pending)).contains("签署购房合同"));
		ViewGroup tabs = m.findViewById(R.id.taskTab);
		tabs.getChildAt(1).performClick();
		// The list view is looked up again on each poll, because switching tabs replaces the
		// fragment and its list.
		waitFor("completed", () -> {
			View l = m.findViewById(R.id.taskList);
			return l instanceof ListView && ((ListView) l).getAdapter() != null && ((ListView) l).getAdapter().getCount() == 1;
		});
		ListView done = m.findViewById(R.id.taskList);
		assertTrue(allTexts(done.getAdapter().getView(0, null, done)).contains("完成实名认证"));

		// Tabs switched before their replies are handled: the replies of the tabs left come to detached lists.
		Fragment pendingLeft = taskTab(m, 0);
		Fragment doneLeft = taskTab(m, 1);
		taskTab(m, 0);
		// Polls in real time for up to 15 s, since the workers run on their own threads. Not
		// idling the looper keeps both replies queued, so replied() can still see them.
		long end = System.currentTimeMillis() + 15000;
		while (!(replied(pendingLeft) && replied(doneLeft)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("replies posted", replied(pendingLeft) && replied(doneLeft));
		// Once the queued replies run, the shown list still has the two pending tasks, so replies
		// that reach detached lists do not replace it.
		assertEquals(2, filled(m, R.id.taskList).getAdapter().getCount());
	}

	/** Clicks a task tab and runs its fragment transaction, not the main looper; the list fragment shown. */
	private static Fragment taskTab(MainActivity m, int index) {
		((ViewGroup) m.findViewById(R.id.taskTab)).getChildAt(index).performClick();
		// The task screen nests its own fragment manager under the fragment in the activity's
		// container, and both use fragment_container.
		FragmentManager tabs = m.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
		// Runs the switch at once instead of on the looper, so replies already queued for the
		// previous fragment are not handled in passing.
		tabs.executePendingTransactions();
		return tabs.findFragmentById(R.id.fragment_container);
	}

	/** The list fragment's worker has posted its reply (27) to the main looper. */
	private static boolean replied(Fragment list) {
		// hasMessages is true only while the message waits in the queue; once the main looper
		// handles it, the result turns false.
		return ReflectionHelpers.<Handler>getField(list, "myHandler").hasMessages(27);
	}

	@Test
	public void n4_logs() {
		loggedInAsU1();
		// Both log screens list three records with the same first entry.
		PersonAppLogListActivity a = open(PersonAppLogListActivity.class, new Intent(app(), PersonAppLogListActivity.class));
		ListView list = filled(a, R.id.routineLogList);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(allTexts(list.getAdapter().getView(0, null, list)).contains("租房合同"));

		RoutineLogListActivity r = open(RoutineLogListActivity.class, new Intent(app(), RoutineLogListActivity.class));
		ListView routine = filled(r, R.id.routineLogList);
		assertEquals(3, routine.getAdapter().getCount());
		assertTrue(allTexts(routine.getAdapter().getView(0, null, routine)).contains("租房合同"));
	}

	@Test
	public void m1_aboutAndSettings() throws Exception {
		// The viewer is set up before the screen opens, so each document can be handed to it.
		AppTestSupport.wordViewerInstalled();
		AboutActivity a = open(AboutActivity.class, new Intent(app(), AboutActivity.class));
		assertEquals("1.0.3", ((TextView) a.findViewById(R.id.about_version_code)).getText().toString());
		// Each panel writes its policy document, non-empty, into the files directory and then
		// passes it to the viewer.
		a.findViewById(R.id.privacyPanel).performClick();
		assertTrue(new java.io.File(a.getFilesDir(), "数字证据隐私政策.docx").length() > 0);
		AppTestSupport.viewerGets(a, "数字证据隐私政策.docx");
		a.findViewById(R.id.agreementPanel).performClick();
		assertTrue(new java.io.File(a.getFilesDir(), "数字证据用户协议.docx").length() > 0);
		AppTestSupport.viewerGets(a, "数字证据用户协议.docx");
		SettingActivity s = open(SettingActivity.class, new Intent(app(), SettingActivity.class));
		// Settings shows the same version, with a label in front.
		assertEquals("版本号：1.0.3", ((TextView) s.findViewById(R.id.about_version_code)).getText().toString());
	}

	@Test
	public void m2_newerBuildIsOfferedDownloadedAndInstalled() {
		byte[] apk = "PK stand-in build 107".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// Publishes build 107, so Home finds a newer version when it opens.
		StandIns.api().publishAppVersion(107, "1.0.7", apk);
		// Storage is mounted and the write permission granted before Home opens, because the
		// download is written to external storage.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		loggedInAsU1();
		MainActivity m = main();
		waitFor("update offer", () -> dialogText().contains("新版本大小"));
		// The offer dialog's button starts the download, and the install intent follows once it
		// completes.
		ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
		waitFor("install", () -> shadowOf(m).peekNextStartedActivity() != null);
		Intent install = next(m);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// handed on through the app's FileProvider, which the installer may read
		assertEquals("content://cn.valrizo.mobile.digitevidence.fileprovider/external/digitevidence.apk", install.getData().toString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The saved file holds exactly the published number of bytes.
		assertEquals(apk.length, new java.io.File(android.os.Environment.getExternalStorageDirectory(), "digitevidence.apk").length());
	}

	@Test
	public void m3_share() {
		loggedInAsU1();
		MainActivity m = main();
		ViewGroup tabbar = m.findViewById(R.id.tabbar);
		// getMiddleView is called by reflection on the tab bar, and its middle view opens the
		// share sheet.
		ReflectionHelpers.<View>callInstanceMethod(tabbar, "getMiddleView").performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		// WeChat is not installed: the served SDK sends nothing and no screen opens.
		clickText(sheet.getWindow().getDecorView(), "分享到微信");
		assertNull(shadowOf(m).getNextStartedActivity());
		// The sheet is opened again before QQ is chosen.
		ReflectionHelpers.<View>callInstanceMethod(tabbar, "getMiddleView").performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享到QQ");
		assertEquals("分享失败：未安装QQ，无法分享", ShadowToast.getTextOfLatestToast());
		ShowShareActivity share = open(ShowShareActivity.class, new Intent(app(), ShowShareActivity.class));
		assertTrue(allTexts(share.getWindow().getDecorView()).contains("http://download.example:8112/"));
		((com.xuexiang.xui.widget.actionbar.TitleBar) share.findViewById(R.id.titlebar)).getLeftText().performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void m4_pickPhotoAndOpenWord() throws Exception {
		SelectPicPopupActivity p = open(SelectPicPopupActivity.class, new Intent(app(), SelectPicPopupActivity.class));
		// Take photo sends a camera capture intent, and pick photo sends a content picker for
		// images.
		p.findViewById(R.id.btn_take_photo).performClick();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, next(p).getAction());
		p.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = next(p);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		android.net.Uri photo = android.net.Uri.parse("content://media/external/images/1");
		// Returning a picked image ends the popup with that URI as its result.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertTrue(p.isFinishing());
		assertEquals(photo, shadowOf(p).getResultIntent().getData());

		AppTestSupport.wordViewerInstalled();
		java.io.File word = new java.io.File(app().getFilesDir(), "申请单.docx");
		// Copies the bundled company.docx asset to a file under a new name, so the screen gets a
		// real document by path.
		java.nio.file.Files.write(word.toPath(), app().getAssets().open("company.docx").readAllBytes());
		ShowWordActivity w = open(ShowWordActivity.class, new Intent(app(), ShowWordActivity.class).putExtra("fileName", word.getPath()));
		AppTestSupport.viewerGets(w, word.getName());
	}

	@Test
	public void m5_networkLostAndCrash() throws Exception {
		loggedInAsU1();
		MainActivity m = main();
		// Clears the active network, then sends the connectivity broadcast. Idling delivers it to
		// the app's receiver, which shows the toast.
		shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("网络连接已断开，请检查网络", ShadowToast.getTextOfLatestToast());

		// MainActivity has put CrashHandler in place.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		// The exception is not caught on this thread, so it reaches the default handler. join
		// ensures that handler has run before the dialog is awaited.
		t.start();
		t.join();
		waitFor("crash dialog", () -> dialogText().contains("抱歉，系统出现异常，请与管理员联系"));
	}

	@Test
	public void m6_remainingScreens() {
		BottomTabLayoutActivity b = open(BottomTabLayoutActivity.class, new Intent(app(), BottomTabLayoutActivity.class));
		ViewPager pager = b.findViewById(R.id.view_pager);
		// The pager has three pages. The home page's content is awaited first, then each other
		// page after switching to it.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("首页", pager.getAdapter().getPageTitle(0).toString());
		waitFor("home page", () -> allTexts(b.getWindow().getDecorView()).contains("行业应用"));
		pager.setCurrentItem(1);
		waitFor("dashboard", () -> allTexts(b.getWindow().getDecorView()).contains("This is dashboard Fragment"));
		pager.setCurrentItem(2);
		waitFor("notifications", () -> allTexts(b.getWindow().getDecorView()).contains("This is notifications Fragment"));
		IndustryListActivity i = open(IndustryListActivity.class, new Intent(app(), IndustryListActivity.class));
		// The industry list screen shows its title text.
		assertTrue(allTexts(i.getWindow().getDecorView()).contains("行业列表"));
	}
}
