package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/** P4, N1-N3 on Home: banner, industries, announcement types, helper messages; recent apps and tasks when logged in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	@Before
	public void setUp() {
		AppTestSupport.freshServers();
		AppTestSupport.consentGiven();
	}

	/** MainActivity as other screens return to it (no splash), which adds Home. */
	private static MainActivity startMain() {
		// isFirst false skips the splash path, so Home is added at once.
		Intent intent = new Intent(AppTestSupport.app(), MainActivity.class).putExtra("isFirst", false);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void homeShowsBannerIndustriesAnnouncementTypesAndHelperMessages() {
		MainActivity main = startMain();
		// The banner widget's first child is the RecyclerView that holds the slides.
		RecyclerView banner = (RecyclerView) ((ViewGroup) main.findViewById(R.id.homeBanner)).getChildAt(0);
		// The lists load off the test thread; the help list's six texts are three titles, each
		// paired with its "查看" link.
		AppTestSupport.waitFor("Home's lists", () -> banner.getAdapter() != null && texts(main.findViewById(R.id.helpList)).size() == 6
				&& texts(main.findViewById(R.id.announcementList)).size() == 2 && texts(main.findViewById(R.id.funcView)).size() == 2);
		assertEquals(3, banner.getAdapter().getItemCount());
		// Images load after the adapter is set, so wait for the first slide to hold a bitmap.
		AppTestSupport.waitFor("the first banner image", () -> banner.getChildCount() > 0
				&& ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertEquals(List.of("政务服务", "金融保险"), texts(main.findViewById(R.id.funcView)));
		assertEquals(List.of("通知公告", "政策法规"), texts(main.findViewById(R.id.announcementList)));
		assertEquals(List.of("如何下载个人证书", "查看", "如何添加企业", "查看", "忘记密码怎么办", "查看"), texts(main.findViewById(R.id.helpList)));
		// Logged out, the task and recent-app sections stay hidden.
		assertEquals(View.GONE, main.findViewById(R.id.taskLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.commonLayout).getVisibility());
	}

	@Test
	public void loggedInHomeAlsoShowsRecentAppsAndPendingTasks() {
		AppTestSupport.loggedInAsU1();
		MainActivity main = startMain();
		// The task list's four texts are two tasks, each with its status.
		AppTestSupport.waitFor("recent apps and tasks", () -> texts(main.findViewById(R.id.commonView)).size() == 3
				&& texts(main.findViewById(R.id.taskList)).size() == 4);
		assertEquals(List.of("电子合同", "网上办事", "电子保单"), texts(main.findViewById(R.id.commonView)));
		assertEquals(List.of("签署购房合同", "待完成", "确认电子保单", "待完成"), texts(main.findViewById(R.id.taskList)));
	}

	/** Down, each of the start's five requests (version, banner, industries, helper messages, announcement types) ends in Home's error dialog. */
	@Test
	public void homeWithTheStandInDownShowsTheRequestErrors() {
		StandIns.stop();
		startMain();
		AppTestSupport.waitFor("five error dialogs", () -> ShadowDialog.getShownDialogs().size() == 5);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			List<String> shown = texts(dialog.getWindow().getDecorView());
			assertTrue(shown.toString(), shown.contains("错误") && shown.stream().anyMatch(t -> t.startsWith("网络请求失败")));
		}
	}
}
