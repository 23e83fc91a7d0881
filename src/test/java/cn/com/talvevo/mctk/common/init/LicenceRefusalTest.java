/*
 * Sets up a client before its licence and checks that key-store setup is refused on both threads,
 * with a different error code for each, and that the client then has no handler type.
 */
package cn.com.talvevo.mctk.common.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job T1: the client context and key store are set up as the app does, and the licence check refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceRefusalTest {

	@Test
	public void initKeyStoreIsRefusedWithoutLicence() throws Exception {
		PNXClientContext client = TestToolkit.clientBeforeLicence();
		// Run off the main thread, initKeyStore fails with one code; on the main thread, the same
		// call fails with another.
		assertEquals("C0400016", ((PNXClientException) TestToolkit.thrownOffMainThread(
				() -> client.initKeyStore("STORAGEAREA", "JITMODEL_CO"))).getErrorCode());
		try {
			client.initKeyStore("STORAGEAREA", "JITMODEL_CO");
			fail("the main thread must be refused");
		} catch (PNXClientException e) {
			assertEquals("C0400015", e.getErrorCode());
		}
		try {
			// After the refusals, asking for the handler type fails, because no key store was set
			// up.
			client.getHandlerType();
			fail("no key store after a refused licence");
		} catch (PNXClientException e) {
			assertEquals("C0000203", e.getErrorCode());
		}
	}
}
