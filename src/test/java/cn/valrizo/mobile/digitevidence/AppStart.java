package cn.valrizo.mobile.digitevidence;

import static cn.valrizo.mobile.digitevidence.AppTestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

/**
 * The start command of the README (not a test: surefire's default pattern does not match it, so
 * {@code mvn test} leaves it out): starts the stand-in servers, launches MainActivity under
 * Robolectric as on a first start, agrees the consent dialog as a user would, prints the texts the
 * screen shows and writes its screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog consent = ShadowDialog.getLatestDialog();
		System.out.println("consent dialog: " + texts(consent.getWindow().getDecorView()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		consent.findViewById(R.id.tv_sure).performClick();

		ViewGroup banner = (ViewGroup) ((ViewGroup) main.findViewById(R.id.homeBanner)).getChildAt(0);
		AppTestSupport.waitFor("Home's sections and banner", () -> texts(main.findViewById(R.id.helpList)).size() > 0
				&& texts(main.findViewById(R.id.announcementList)).size() > 0 && banner.getChildCount() > 0
				&& ((ImageView) banner.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		View screen = main.getWindow().getDecorView();
		System.out.println("screen: " + texts(screen));

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/app-start.png");
		try (OutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		StandIns.stop();
	}
}
