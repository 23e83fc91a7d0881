/*
 * Checks the app's launch through MainActivity under Robolectric, with the StandIns servers reset
 * before each test. The first test drives a first start. It expects the splash and consent
 * dialogs, moves the clock on so the splash closes, and agrees the consent. It then waits for
 * Home's sections, whose data arrives from worker threads, and selects each tab in turn. The
 * second test starts as a logged-in user who already gave consent and reads the error from the
 * latest dialog. shownFragment idles the main looper first and requires exactly one fragment to be
 * attached.
 */
package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.valrizo.mobile.digitevidence.fragment.AnnouncementListFragment;
import cn.valrizo.mobile.digitevidence.fragment.Home;
import cn.valrizo.mobile.digitevidence.fragment.PersonFragment;
import cn.valrizo.mobile.digitevidence.fragment.TaskListFragment;

import com.jpeng.jptabbar.JPTabBar;
import com.xuexiang.xui.widget.dialog.LoadingDialog;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A1: the app's start from its launcher MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void servers() {
		AppTestSupport.freshServers();
	}

	@Test
	public void firstLaunchPassesSplashAndConsentToHomeAndItsTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are listed in the order they were shown, so index 0 is the splash and index 1
		// the consent dialog.
		assertEquals(2, shown.size());
		Dialog splash = shown.get(0);
		Dialog consent = shown.get(1);
		assertTrue(splash.isShowing());
		assertTrue(texts(consent.getWindow().getDecorView()).toString().contains("《隐私政策》"));

		// Three seconds of looper time lets the splash dismiss itself; without this the assertion
		// below would fail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(splash.isShowing());
		consent.findViewById(R.id.tv_sure).performClick();
		assertFalse(consent.isShowing());
		// The default of true means a missing key fails too: consent must have written false
		// explicitly.
		assertFalse(AppTestSupport.app().getSharedPreferences("showPrivacy", 0).getBoolean("isFirstTime", true));

		assertEquals(Home.class, shownFragment(main).getClass());
		AppTestSupport.waitFor("Home's sections", () -> texts(main.findViewById(R.id.helpList)).size() > 0
				&& texts(main.findViewById(R.id.funcView)).size() > 0 && texts(main.findViewById(R.id.announcementList)).size() > 0);
		List<String> home = texts(main.findViewById(R.id.fragment_container));
		assertTrue(home.toString(), home.containsAll(List.of("行业应用", "政务服务", "智能助手", "如何下载个人证书", "通知公告", "政策法规")));
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.shortcutView)).getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.taskLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.commonLayout).getVisibility());

		JPTabBar tabs = main.findViewById(R.id.tabbar);
		assertTrue(texts(tabs).containsAll(List.of("首页", "任务", "公告", "我的")));
		Class<?>[] fragments = {TaskListFragment.class, AnnouncementListFragment.class, PersonFragment.class, Home.class};
		for (int i = 0; i < fragments.length; i++) {
			// (i + 1) % 4 selects tabs 1, 2, 3, 0, which lines up with the fragments array, so i =
			// 3 returns to tab 0 and Home.
			tabs.setSelectTab((i + 1) % 4);
			assertEquals(fragments[i], shownFragment(main).getClass());
			// Waiting until no LoadingDialog shows keeps the next tab switch from overlapping the
			// previous tab's request.
			AppTestSupport.waitFor("the tab's loading", () -> ShadowDialog.getShownDialogs().stream()
					.noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
		}
		AppTestSupport.waitFor("Home again", () -> texts(main.findViewById(R.id.helpList)).size() > 0);
	}

	/** A personal user's start checks the local certificate on the main thread: the licence refuses it, shown as an error. */
	@Test
	public void personalUserStartShowsTheLicenceRefusal() {
		AppTestSupport.consentGiven();
		AppTestSupport.loggedInAsU1();
		// loggedInAsU1 writes userType 1; this overwrites it with 0 while keeping u1's other
		// values.
		AppTestSupport.app().getSharedPreferences("login", 0).edit().putInt("userType", 0).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(AppTestSupport.app(), MainActivity.class).putExtra("isFirst", false);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// A plain idle is enough here because the check runs on the main thread, so no waitFor is
		// needed.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> error = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(error.toString(), error.contains("错误") && error.toString().contains("检查服务器证书出错") && error.toString().contains("C0400015"));
	}

	private static Fragment shownFragment(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> all = main.getSupportFragmentManager().getFragments();
		assertEquals(1, all.size());
		return all.get(0);
	}
}
