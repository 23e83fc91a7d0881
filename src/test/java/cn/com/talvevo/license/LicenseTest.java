package cn.com.talvevo.license;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Job K8: the IDA licence decoder refuses a blob that is not a licence signed by the embedded certificates. */
public class LicenseTest {

	@Test(expected = LicenseException.class)
	public void madeUpLicenceIsRefused() throws Exception {
		IDAFormula.getInstance("<license><Hobbits>JIT MCTK</Hobbits></license>".getBytes(StandardCharsets.UTF_8));
	}
}
