/*
 * Round-trips a stored SM2 key and certificate through a P12 file in a JUnit temporary folder:
 * export, delete, then import restores the same alias under the same password. A second test
 * checks that a wrong password neither deletes the entry nor opens the exported file.
 */
package cn.com.talvevo.mctk.cert.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job T3: a stored SM2 key and certificate is exported to a P12 file and imported again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CertP12Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportAndImportSm2P12() throws Exception {
		CertSupport certs = TestToolkit.certSupport();
		String alias = TestToolkit.storeSm2Cert(certs, "CN=Alice,C=CN", "123456");
		// The TemporaryFolder rule removes the file after each test.
		File p12 = new File(tmp.getRoot(), "alice.p12");
		assertTrue(certs.exportSm2Cert(alias, p12.getPath(), "123456"));
		assertTrue(certs.deleteCert(alias, "123456"));
		// The entry is gone before import, so the count of one afterwards can only come from the
		// P12.
		assertEquals(0, count(certs.getCertList(), alias));

		certs.importSmCert(Files.readAllBytes(p12.toPath()), "123456");
		List<CertEntry> list = certs.getCertList();
		// Exactly one entry is expected: the import restores the alias and does not duplicate it.
		assertEquals(1, count(list, alias));
		assertTrue(certs.verifyPwd(alias, "123456"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		CertSupport certs = TestToolkit.certSupport();
		String alias = TestToolkit.storeSm2Cert(certs, "CN=Bob,C=CN", "123456");
		try {
			certs.deleteCert(alias, "654321");
			fail("a wrong password must not delete the certificate");
		} catch (PNXCertException expected) {
			// The failed delete leaves the entry in place.
			assertEquals(1, count(certs.getCertList(), alias));
		}
		File p12 = new File(tmp.getRoot(), "bob.p12");
		assertTrue(certs.exportSm2Cert(alias, p12.getPath(), "123456"));
		try {
			certs.importSmCert(Files.readAllBytes(p12.toPath()), "000000");
			fail("a P12 must not open with a wrong password");
		} catch (PNXCertException expected) {
		}
	}

	/**
	 * Counts list entries with this alias; 0 or 1 are the values the tests expect.
	 */
	private static int count(List<CertEntry> list, String alias) {
		int n = 0;
		for (CertEntry e : list) {
			if (alias.equals(e.getAilas())) {
				n++;
			}
		}
		return n;
	}
}
