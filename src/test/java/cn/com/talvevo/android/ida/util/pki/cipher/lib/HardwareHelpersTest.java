package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType.FeiTianSDAudioKey;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType.GetJitModelInfo;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType.InseCardServ;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;

import com.ftsafe.monitor.MonitorService;
import com.quameto.service.ZDTokenClientByInse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job K10: with no key, card or token app on the device, each hardware helper says so. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardwareHelpersTest {

	@Test
	public void hardwareHelpersFindNoDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PKIConstant.setAndroidContext(app);

		assertEquals(JSetPackageNameLib.NO_DEVICE, KeyPermissionInvoke.auth(app, "inst", "setPackageName", 4));

		assertEquals(0, new FeiTianSDAudioKey().init());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		MonitorService monitor = Robolectric.buildService(MonitorService.class, started).create()
				.startCommand(0, 1).get();
		assertTrue(shadowOf(monitor).isStoppedBySelf());

		shadowOf(app).declareComponentUnbindable(
				new ComponentName(ZDTokenClientByInse.INSE_PACKAGE_NAME, ZDTokenClientByInse.INSE_SERVICE_NAME));
		InseCardServ card = InseCardServ.getInstance(app);
		card.init(app);
		assertFalse(card.onBind());
		assertFalse(ZDTokenClientByInse.isZDTokenServiceWork(app));

		List<String> model = GetJitModelInfo.get(app);
		assertNull("no safe-model library in the assets", model.get(0));
		assertFalse(model.get(3).isEmpty());
	}

	@Test
	public void hardwareSessionsCannotBeOpened() throws Exception {
		for (String lib : new String[] {JCrypto.JHARD_ANDROID, JCrypto.JSJY05B_LIB}) {
			try {
				JCrypto.getInstance().initialize(lib, null);
				fail(lib + " has no device");
			} catch (PKIException e) {
				assertEquals("8100", e.getErrCode());
			}
			try {
				JCrypto.getInstance().openSession(lib);
				fail(lib + " was not initialised");
			} catch (PKIException e) {
				assertEquals("8102", e.getErrCode());
			}
		}
	}
}
