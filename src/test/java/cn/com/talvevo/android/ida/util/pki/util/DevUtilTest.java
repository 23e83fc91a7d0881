/*
 * Checks how DevUtil.getDevIDFilter chooses the device id under Robolectric. With nothing stored,
 * it computes an id, writes it to the properties store and returns the same id again. A dev entry
 * already in dev.properties takes precedence, and an id set on ExternalParamDevFilter takes
 * precedence over both. setUp points PKIConstant's app path at a fresh temporary folder, so
 * dev.properties is absent unless a test writes it.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.filter.ExternalParamDevFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job K9: the device id is found once, kept (dev.properties) and given again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The id file is looked up under this path, as the second test shows by writing
		// dev.properties into the temporary root. A new folder per test keeps an id saved by one
		// test out of the next.
		PKIConstant.setJitModelAppPath(tmp.getRoot().getPath());
	}

	@Test
	public void deviceIdIsFoundOnceAndKept() {
		String id = DevUtil.getDevIDFilter(context);
		assertFalse(id.isEmpty());
		// PropertiesUtil reads back the same id, which shows the first call saved what it
		// computed.
		assertEquals(id, new PropertiesUtil().getDevID());
		assertEquals(id, DevUtil.getDevIDFilter(context));
	}

	@Test
	public void theIdStoredInDevPropertiesIsUsed() throws Exception {
		OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "dev.properties"));
		// The file holds only the key dev=STORED-ID and exists before any call, so the lookup
		// finds an id already stored.
		out.write("dev=STORED-ID\n".getBytes("ISO-8859-1"));
		out.close();
		assertEquals("STORED-ID", DevUtil.getDevIDFilter(context));
	}

	@Test
	public void anExternalIdComesFirst() {
		ExternalParamDevFilter.setDevID("EXT-DEVICE-1");
		try {
			assertEquals("EXT-DEVICE-1", DevUtil.getDevIDFilter(context));
		} finally {
			// setDevID is a static call, so its value outlives this test. Clearing it in finally,
			// even when the assertion fails, keeps EXT-DEVICE-1 out of later tests in the same
			// JVM.
			ExternalParamDevFilter.setDevID("");
		}
	}
}
