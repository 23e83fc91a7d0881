/*
 * Exercises the crypto context with an SM2 certificate stored under a known PIN.
 * behindLicenceWithCert fills the certs and alias fields and returns the context. The main test
 * covers attached and detached PKCS#7 signatures, PKCS#1 signatures, enveloping,
 * signed-and-enveloped output, SM4 with a generated key, and an SM3 HMAC checked against
 * BouncyCastle. The second test checks that signing is refused for a wrong PIN and for an unknown
 * alias.
 */
package cn.com.talvevo.mctk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.TestToolkit;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;
import cn.com.talvevo.mctk.crypto.util.MACAlgEnum;
import cn.com.talvevo.mctk.crypto.util.MacUtil;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Job T4: PKCS#7 and PKCS#1 signatures, envelope, symmetric crypto and MAC with a stored SM2 certificate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoJobsTest {

	/**
	 * The data is encoded with the platform's default charset; the detached check below searches
	 * for it as a String of these same bytes.
	 */
	private static final byte[] DATA = "evidence hash 0123456789".getBytes();

	private String alias;

	private CertSupport certs;

	/**
	 * Fills the certs and alias fields that the tests use after calling it.
	 */
	private PNXCryptoContext behindLicenceWithCert() throws Exception {
		PNXClientContext client = TestToolkit.clientBehindLicence();
		certs = PNXCertContext.getInstance(client).createCertSupport();
		alias = TestToolkit.storeSm2Cert(certs, "CN=Carol,C=CN", "135790");
		return PNXCryptoContext.getInstance(client);
	}

	@Test
	public void signEnvelopeSymmetricAndMac() throws Exception {
		PNXCryptoContext crypto = behindLicenceWithCert();

		PKCS7Signer p7 = crypto.createPKCS7Signer("ATTACH", "SM3");
		p7.setCertPwd("135790");
		byte[] signed = p7.sign(DATA, alias);
		// An attached signature embeds the content, so verify takes null for it and getPlainDta
		// returns the embedded bytes.
		assertTrue(p7.verify(signed, null));
		assertArrayEquals(DATA, p7.getPlainDta());
		byte[] detached = crypto.createPKCS7Signer("DETACH", "SM3").sign(DATA, alias);
		// A detached signature is verified by passing the original data separately.
		assertTrue(p7.verify(detached, DATA));
		// ISO-8859-1 maps each byte to one character, so a string search shows whether the
		// plaintext bytes appear inside the detached signature.
		assertFalse(new String(detached, StandardCharsets.ISO_8859_1).contains(new String(DATA)));

		PKCS1Signer p1 = crypto.createPKCS1Signer("SM3");
		p1.setCertPwd("135790");
		byte[] sig = p1.sign(DATA, alias);
		assertTrue(p1.verify(DATA, sig, alias));
		try {
			crypto.createPKCS1Signer("SHA256").sign(DATA, alias);
			fail("SHA256 signs with RSA here, not with the SM2 key");
		} catch (PNXCryptoException expected) {
		}

		Enevlope env = crypto.createEnevlope();
		// encrypt takes the data as Base64 text and a list of recipient aliases; decrypt with the
		// recipient's PIN returns the raw bytes.
		byte[] enveloped = env.encrypt(new String(Base64.encode(DATA)), new String[] { alias }, "SM4");
		assertArrayEquals(DATA, env.decrypt(enveloped, alias, "135790"));
		// signed and enveloped, with the symmetric algorithm named in its own argument
		byte[] sealed = env.signAndEncP7(alias, "135790", Collections.singletonList(certs.getCertList().get(0).getBase64Cert().getBytes()), "SM3", "sm4", alias, DATA);
		assertTrue(sealed.length > DATA.length);

		SysCrypto sys = crypto.createSysCrypto();
		// A 16-byte key fits SM4; ECB takes no IV, hence the null.
		byte[] key = sys.genSysKey(16);
		byte[] enc = sys.encrypt(DATA, key, SysAlgEnum.SM4_ECB, null);
		assertArrayEquals(DATA, sys.decrypt(enc, key, SysAlgEnum.SM4_ECB, null));

		// A reference SM3 HMAC computed directly with BouncyCastle, which MacUtil's result must
		// match byte for byte.
		HMac hmac = new HMac(new SM3Digest());
		hmac.init(new KeyParameter(key));
		hmac.update(DATA, 0, DATA.length);
		byte[] expected = new byte[hmac.getMacSize()];
		hmac.doFinal(expected, 0);
		assertArrayEquals(expected, MacUtil.mac(MACAlgEnum.HMAC_SM3, key, DATA));
	}

	@Test
	public void wrongPasswordAndUnknownAliasAreRefused() throws Exception {
		PNXCryptoContext crypto = behindLicenceWithCert();
		PKCS7Signer p7 = crypto.createPKCS7Signer("ATTACH", "SM3");
		p7.setCertPwd("000000");
		try {
			// The wrong PIN is refused before any signature is produced.
			p7.sign(DATA, alias);
			fail("a wrong password must not sign");
		} catch (PNXCryptoException expected) {
		}
		p7.setCertPwd("135790");
		try {
			// With the right PIN restored, only the unknown alias can cause this refusal.
			p7.sign(DATA, "no-such-alias");
			fail("an unknown alias must not sign");
		} catch (PNXCryptoException expected) {
		}
	}
}
