package cn.com.talvevo.android.ida.util.pki.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Job K6: KeyStoreManager makes a key pair (RSA, ECDSA, SM2) and P10, stores the issued certificate, lists and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void softRsaAndSm2KeyStore() throws Exception {
		KeyPair ca = TestPki.rsa();
		String ks = new File(tmp.getRoot(), "keys.bks").getPath();
		KeyStoreManager km = new KeyStoreManager();
		km.setStoreType("BKS");
		for (String alg : new String[] {"RSA", "ECDSA"}) {
			String p10 = km.genP10RequestWithSoftLib(ks, "ks-pass", "CN=Carol,C=CN", alg, alg.equals("RSA") ? 1024 : 256);
			PKCS10 req = new PKCS10(TestPki.session());
			req.load(p10.getBytes());
			PublicKey pub = KeyFactory.getInstance(alg.equals("RSA") ? "RSA" : "EC", "BC").generatePublic(
					new X509EncodedKeySpec(req.getPubKey().getKey()));
			X509Cert cert = new X509Cert(TestPki.cert("CN=Carol,C=CN", pub, "CN=CA", ca.getPrivate(), BigInteger.valueOf(5), null));
			km.setKeyCertWithSoftLib(ks, "ks-pass", cert);
			assertEquals(alg, 1, km.getKeyEntryList(ks, "ks-pass").size());
			String alias = km.getAlias(cert);
			assertEquals(cert.getStringSerialNumber(), km.getCertEntry(ks, "ks-pass", alias).getStringSerialNumber());
			km.delAlias(ks, "ks-pass", alias, "");
			assertEquals(0, km.getKeyEntryList(ks, "ks-pass").size());
		}

		KeyStoreManager sm2 = new KeyStoreManager();
		sm2.setPrivateKeyPassWord("pin-1");
		String sm2p10 = sm2.genSM2P10RequestWithSoftLib("", "CN=Dave,C=CN", "SM2", 256);
		PKCS10 sm2req = new PKCS10(TestPki.session());
		sm2req.load(sm2p10.getBytes());
		PublicKey sm2pub = KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(
				SubjectPublicKeyInfo.getInstance(sm2req.getPubKey().getKey()).getEncoded()));
		X509Cert sm2cert = new X509Cert(TestPki.cert("CN=Dave,C=CN", sm2pub, "CN=CA", ca.getPrivate(), BigInteger.valueOf(6), null));
		File dir = tmp.newFolder("sm2");
		sm2.setSM2KeyCertWithSoftLib(new File(dir, "dave.jit").getPath(), new File(dir, "dave.cer").getPath(),
				"pin-1", sm2cert, null, null);
		byte[] sm = SmSplitFile.parseSm2SplitFile(read(dir, "dave_1.jit"), read(dir, "dave_2.jit"), read(dir, "dave_3.jit"));
		SMFileTool.parseSMFile(sm, "pin-1");
		assertEquals(sm2cert.getStringSerialNumber(), SMFileTool.getCert().getStringSerialNumber());
		assertEquals("SM2_Private", SMFileTool.getPrvKey().getKeyType());
		try {
			SMFileTool.parseSMFile(sm, "wrong");
			fail("a wrong password must be refused");
		} catch (PKIException expected) {
			assertTrue(SMFileTool.getPrvKey() == null);
		}
		assertArrayEquals(sm2cert.getEncoded(), read(dir, "dave.cer"));
	}

	private static byte[] read(File dir, String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}
}
