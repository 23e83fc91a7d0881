package cn.com.talvevo.mctk.common.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.os.context.PnxContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** Job T1: the client context and key store are set up as the app does, and the licence check refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceRefusalTest {

	@Test
	public void initKeyStoreIsRefusedWithoutLicence() throws Exception {
		PnxContext ctx = TestToolkit.context();
		final PNXClientContext client = PNXClientContext.getInstance(ctx, "0");
		TestToolkit.licenceState(ctx, true);
		final AtomicReference<Throwable> worker = new AtomicReference<Throwable>();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					client.initKeyStore("STORAGEAREA", "JITMODEL_CO");
				} catch (Throwable e) {
					worker.set(e);
				}
			}
		});
		t.start();
		t.join();
		assertEquals("C0400016", ((PNXClientException) worker.get()).getErrorCode());
		try {
			client.initKeyStore("STORAGEAREA", "JITMODEL_CO");
			fail("the main thread must be refused");
		} catch (PNXClientException e) {
			assertEquals("C0400015", e.getErrorCode());
		}
		try {
			client.getHandlerType();
			fail("no key store after a refused licence");
		} catch (PNXClientException e) {
			assertEquals("C0000203", e.getErrorCode());
		}
	}
}
