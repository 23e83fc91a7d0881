/*
 * Checks the three ways PKIToolConfig loads settings. From an ini file named by the PKIToolConfig
 * system property, the PKITOOL section's JNIUse value names a second section that holds the device
 * settings. If the file is missing, the device getters throw a PKIException. A HardSessionCfg
 * built from Properties replaces the ini entirely. clear removes the system property after each
 * test, so one test's path does not reach the next.
 */
package cn.com.talvevo.ida.util.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.config.HardSessionCfg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job K9: pkitool.ini and hardware session settings. */
public class PKIToolConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("PKIToolConfig");
	}

	@Test
	public void readsThePkitoolSectionAndItsDeviceSection() throws Exception {
		File ini = tmp.newFile("pkitool.ini");
		Files.write(ini.toPath(), ("[PKITOOL]\nVerifyP10Signature=true\nJNIUse=JNI3\n"
				+ "[JNI3]\nSDFLibraryPath=/opt/sdf/libsdf.so\nNoExportRSAKeyCount=4\n")
				.getBytes(StandardCharsets.US_ASCII));
		// The property names the file LoadOpt reads, so it must be set before LoadOpt is called.
		System.setProperty("PKIToolConfig", ini.getPath());
		PKIToolConfig cfg = new PKIToolConfig();
		cfg.LoadOpt("PKITOOL");
		assertTrue(cfg.isVerifyP10Signature());
		assertEquals("JNI3", cfg.getJniUse());
		// JNIUse=JNI3 makes the loader also read the [JNI3] section, which is where SDFLibraryPath
		// and NoExportRSAKeyCount come from.
		assertEquals("/opt/sdf/libsdf.so", cfg.getSdfLibraryPath());
		assertEquals(4, cfg.getNoExportRSAKeyCount());
	}

	@Test
	public void withoutTheIniFileDeviceSettingsAreRefused() throws Exception {
		System.setProperty("PKIToolConfig", new File(tmp.getRoot(), "absent.ini").getPath());
		PKIToolConfig cfg = new PKIToolConfig();
		cfg.LoadOpt("PKITOOL");
		try {
			cfg.getSdfLibraryPath();
			fail("no pkitool.ini was found");
		} catch (PKIException e) {
			// The getter is refused with error code 8599 rather than returning a null or default
			// path.
			assertEquals("8599", e.getErrCode());
		}
	}

	@Test
	public void hardSessionCfgReplacesTheIniAndKeepsUnsetSwitchesAtTheirDefaults() throws Exception {
		Properties p = new Properties();
		p.setProperty("supportStream", "false");
		// The value "two" is not a number, so NoExportRSAKeyCount ends up as -1, as the last
		// assertion shows.
		p.setProperty("NoExportRSAKeyCount", "two");
		PKIToolConfig cfg = new PKIToolConfig();
		cfg.LoadOpt(new HardSessionCfg("CARD1", p));
		assertFalse(cfg.isSupportStream());
		// Switches absent from the Properties keep their defaults: secpReplaceECDSA is true and
		// verifyP10Signature is false.
		assertTrue(cfg.isSecpReplaceECDSA());
		assertFalse(cfg.isVerifyP10Signature());
		assertEquals(-1, cfg.getNoExportRSAKeyCount());
	}
}
