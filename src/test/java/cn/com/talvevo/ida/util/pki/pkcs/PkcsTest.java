/*
 * Runs the toolkit's PKCS classes against each other and against TestPki material. PKCS10 requests
 * are made and reloaded for RSA and SM2 session keys, and a two-certificate P7B is built and
 * parsed. A PKCS#12 file is written by the android-package PKCS12 and read by this package's
 * PKCS12. PKCS#7 signed and enveloped data are made and opened with RSA keys, and an SM2 MOFPKCS7
 * signature is checked with and without caller certificates. Each test opens its own session
 * through TestPki.session.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7recCertKey;

import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

/** Jobs K3 and K4: PKCS#10 (RSA and SM2), P7B, PKCS#12, and PKCS#7 (and MOF) sign/verify and envelope. */
public class PkcsTest {

	@Test
	public void p10AndP7bAndP12() throws Exception {
		Session session = TestPki.session();
		for (String[] alg : new String[][] {{"RSA", "SHA1withRSAEncryption"}, {"SM2", "SM3withSM2Encryption"}}) {
			// RSA keys are 1024 bits and SM2 keys 256 bits.
			JKeyPair kp = session.generateKeyPair(new Mechanism(alg[0]), alg[0].equals("RSA") ? 1024 : 256);
			byte[] req = new PKCS10(session).generateCertificationRequestData_DER(alg[1], "CN=Bob,C=CN",
					kp.getPublicKey(), null, kp.getPrivateKey());
			PKCS10 loaded = new PKCS10(session);
			loaded.load(req, "true");
			assertTrue(loaded.getSubject().contains("CN=Bob"));
			// The public key bytes must come through request encoding and loading unchanged.
			assertArrayEquals(kp.getPublicKey().getKey(), loaded.getPubKey().getKey());
		}

		KeyPair ca = TestPki.rsa();
		KeyPair user = TestPki.rsa();
		X509Cert caCert = new X509Cert(TestPki.selfSigned("CN=CA", ca));
		X509Cert cert = new X509Cert(TestPki.cert("CN=Bob", user.getPublic(), "CN=CA", ca.getPrivate(), BigInteger.TEN, null));
		X509Cert[] chain = new P7B().parseP7b(new P7B().generateP7bData_B64(new X509Cert[] {cert, caCert}));
		assertEquals(2, chain.length);
		// The test does not rely on parseP7b keeping input order, so either position may hold
		// Bob's certificate.
		assertTrue(cert.getSubject().equals(chain[0].getSubject()) || cert.getSubject().equals(chain[1].getSubject()));

		JKey prv = new JKey("RSA_Private", user.getPrivate().getEncoded());
		// The PFX is written by the android-package PKCS12 but read by this package's PKCS12, so
		// the two must agree on the format.
		byte[] pfx = new cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12().generatePfxData(prv, cert, "123456".toCharArray());
		PKCS12 p12 = new PKCS12();
		p12.load(pfx);
		p12.decrypt("123456".toCharArray());
		assertEquals(cert.getStringSerialNumber(), p12.getCertificate().getStringSerialNumber());
		assertArrayEquals(prv.getKey(), p12.getPrivateKey().getKey());
		JKey caPrv = new JKey("RSA_Private", ca.getPrivate().getEncoded());
		// Reloading the same PKCS12 object with the CA's file must yield the CA key, not Bob's key
		// from the first load.
		p12.load(new cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12().generatePfxData(caPrv, caCert, "654321".toCharArray()));
		p12.decrypt("654321".toCharArray());
		assertArrayEquals(caPrv.getKey(), p12.getPrivateKey().getKey());
	}

	@Test
	public void pkcs7SignAndEnvelope() throws Exception {
		Session session = TestPki.session();
		KeyPair ca = TestPki.rsa();
		KeyPair user = TestPki.rsa();
		X509Cert cert = new X509Cert(TestPki.cert("CN=Bob", user.getPublic(), "CN=CA", ca.getPrivate(), BigInteger.TEN, null));
		JKey prv = new JKey("RSA_Private", user.getPrivate().getEncoded());
		byte[] data = "contract text".getBytes("UTF-8");

		P7Param p = new P7Param();
		p.SetSignParam(prv, new Mechanism("SHA256withRSAEncryption"), new X509Cert[] {cert}, null, null, null);
		// With true, the signed data carries its content: GetSource returns it after load, and
		// verifyP7Sign is given no data.
		byte[] signed = new PKCS7(session).genP7_Sign(data, new P7Param[] {p}, true);
		PKCS7 verifier = new PKCS7(session);
		// load returns 2 here and 3 for the envelope below, matching the signedData and
		// envelopedData content types of PKCS#7.
		assertEquals(2, verifier.load(signed));
		assertTrue(verifier.verifyP7Sign(null, null));
		assertArrayEquals(data, verifier.GetP7Cnt().GetSource());
		PKCS7 tampered = new PKCS7(session);
		tampered.load(signed);
		// Supplying other data makes verification check the signature against that data instead of
		// the carried content, so it must fail.
		assertTrue(!tampered.verifyP7Sign("other text".getBytes("UTF-8"), null));

		P7Param env = new P7Param();
		// 168 bits is the effective size of a three-key DESede key.
		env.SetEnvParam(session.generateKey(new Mechanism("DESede"), 168), new Mechanism("DESede/ECB/PKCS7Padding"),
				new X509Cert[] {cert}, null);
		PKCS7 opener = new PKCS7(session);
		assertEquals(3, opener.load(new PKCS7(session).genP7_Env(data, env)));
		// The recipient's private key, paired with its certificate, opens the envelope and gives
		// back the data.
		assertArrayEquals(data, opener.verifyP7Env(new p7recCertKey[] {new p7recCertKey(prv, cert)}, null));
	}

	@Test
	public void mofSignatureIsCheckedWithTheCallersCertificate() throws Exception {
		KeyPair ca = TestPki.rsa();
		// The BC provider is already registered by the TestPki.rsa call above.
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BC");
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair a = g.generateKeyPair();
		X509Cert certA = new X509Cert(TestPki.cert("CN=A", a.getPublic(), "CN=CA", ca.getPrivate(), BigInteger.ONE, null));
		X509Cert certB = new X509Cert(TestPki.cert("CN=B", g.generateKeyPair().getPublic(), "CN=CA", ca.getPrivate(), BigInteger.TEN, null));
		byte[] data = "contract text".getBytes("UTF-8");
		P7Param p = new P7Param();
		// BouncyCastle's encoding of the SM2 private key is wrapped as an SM2_Private JKey.
		p.SetSignParam(new JKey("SM2_Private", a.getPrivate().getEncoded()), Mechanisms.SM3_SM2, new X509Cert[] {certA}, null, null, null);
		MOFPKCS7 mof = new MOFPKCS7(TestPki.session());
		mof.load(mof.genP7_Sign(data, "server".getBytes("UTF-8"), new P7Param[] {p}, true, true));
		assertTrue(mof.verifyP7Sign(data, null));
		assertTrue(mof.verifyP7Sign(data, new X509Cert[] {certA}));
		// certB holds a different SM2 key, so checking against the caller's certB must fail even
		// though the same signature passed with certA.
		assertFalse(mof.verifyP7Sign(data, new X509Cert[] {certB}));
	}
}
