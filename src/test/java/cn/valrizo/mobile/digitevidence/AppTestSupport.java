package cn.valrizo.mobile.digitevidence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandIns;

/**
 * Shared by the app's job tests: the stand-in servers and their records, the preferences that the app itself
 * writes (login, consent), waiting for the app's worker threads while the main looper runs, and opening the
 * app's screens, reading, filling and clicking their views.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts the stand-in servers afresh from their seed. */
	public static void freshServers() {
		StandIns.stop();
		StandIns.start();
		// androidx's FileProvider, like the TBS one, keeps its roots in a static map that outlives each test's folders
		ReflectionHelpers.<HashMap<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The consent dialog was agreed at an earlier start (MainActivity's "showPrivacy" preference). */
	public static void consentGiven() {
		app().getSharedPreferences("showPrivacy", Context.MODE_PRIVATE).edit().putBoolean("isFirstTime", false).commit();
	}

	/** The "login" preferences as LoginActivity writes them for the seeded user u1 (张三). */
	public static void loggedInAsU1() {
		loggedInAs("13800000001", "张三", "u1", "110101199001011234", false, 1);
	}

	/** The "login" preferences as LoginActivity writes them for a user. */
	public static void loggedInAs(String userName, String trueName, String userId, String identifiedNumber,
			boolean isLegalPerson, int userType) {
		app().getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.putString("userName", userName).putString("password", "").putString("trueName", trueName)
				.putString("userId", userId).putString("identifiedNumber", identifiedNumber)
				.putBoolean("isLegalPerson", isLegalPerson).putInt("userType", userType).commit();
	}

	/** The stand-in API's first record in the table whose key has the value. */
	public static Map<String, Object> record(String table, String key, String value) {
		return StandIns.api().records(table).stream().filter(r -> value.equals(r.get(key))).findFirst()
				.orElseThrow(AssertionError::new);
	}

	/** Runs the main looper, its clock moving on, until the condition holds (the app's HTTP calls run on worker threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first TextView under a view that shows exactly this label, or null. */
	public static View find(View v, String label) {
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

	/** The text of the TextView with this id under a view. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The texts of all TextViews under a view, in layout order, each followed by "|". */
	public static String allTexts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(allTexts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	/** The texts of the visible, non-empty TextViews under a view, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	public static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The activity that the intent names. */
	public static <T extends Activity> T open(Intent i) {
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) ReflectionHelpers.loadClass(AppTestSupport.class.getClassLoader(), i.getComponent().getClassName());
		return open(c, i);
	}

	/** MainActivity as the app's screens start it ("isFirst" false), with the activities it started cleared. */
	public static MainActivity main() {
		MainActivity m = open(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("isFirst", false));
		shadowOf(m).clearNextStartedActivities();
		return m;
	}

	public static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** The list once the app's request has filled it. */
	@SuppressWarnings("unchecked")
	public static <T extends AdapterView<?>> T filled(Activity a, int id) {
		waitFor("the list " + a.getResources().getResourceEntryName(id), () -> {
			View l = a.findViewById(id);
			return l instanceof AdapterView && ((AdapterView<?>) l).getAdapter() != null
					&& ((AdapterView<?>) l).getAdapter().getCount() > 0;
		});
		return (T) a.findViewById(id);
	}

	public static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	/** The phone has an office app that views Word files (the TBS reader offers it in its chooser). */
	public static void wordViewerInstalled() throws IntentFilter.MalformedMimeTypeException {
		ComponentName viewer = new ComponentName("com.example.office", "com.example.office.WordViewer");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("content");
		f.addDataType(DOCX);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, f);
		// The TBS FileProvider keeps its roots in a static map, which here outlives each test's own files folder.
		for (Field c : com.tencent.smtt.utils.FileProvider.class.getDeclaredFields()) {
			if (c.getType() == HashMap.class) {
				ReflectionHelpers.<HashMap<?, ?>>getStaticField(c).clear();
			}
		}
	}

	/**
	 * Picks the Word viewer "仅此一次" in the chooser that QbSdk.openFileReader showed, and checks that the reader hands
	 * it the document of the app's files, through the app's TBS FileProvider, readable.
	 */
	public static void viewerGets(Activity a, String fileName) {
		shadowOf(Looper.getMainLooper()).idle();
		View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		View row = find(chooser, "com.example.office.WordViewer");
		while (!row.isClickable()) {
			row = (View) row.getParent();
		}
		row.performClick();
		find(chooser, "仅此一次").performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("com.example.office", view.getPackage());
		assertEquals("content://cn.valrizo.mobile.digitevidence.provider/files/" + Uri.encode(fileName), view.getDataString());
		assertEquals(DOCX, view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	public static void clickItem(AdapterView<?> l, int position) {
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}
}
