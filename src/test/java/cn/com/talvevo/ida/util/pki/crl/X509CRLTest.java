/*
 * Signs a CRL revoking serials 7 and 300 with a TestPki RSA CA key and reads it back three ways.
 * X509CRL and X509CRLParser each read it from a two-part stream, and X509CRLStreamParser's
 * revoked-serial stream is read into a buffer. X509CRLGenerator then makes a SHA1withRSA CRL
 * revoking serial 42 through the session with the same CA key. Both CRLs must verify against the
 * CA public key, taken from a self-signed certificate.
 */
package cn.com.talvevo.ida.util.pki.crl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

/** Job K2: CRLs read from a stream in parts and parsed entry by entry, a revoked serial checked, and a CRL generated. */
public class X509CRLTest {

	@Test
	public void parseStreamAndGenerate() throws Exception {
		KeyPair ca = TestPki.rsa();
		byte[] der = TestPki.crl("CN=Test CA,C=CN", ca.getPrivate(), BigInteger.valueOf(7), BigInteger.valueOf(300));
		Session session = TestPki.session();
		JKey caPub = new X509Cert(TestPki.selfSigned("CN=Test CA,C=CN", ca)).getPublicKey();

		// inParts makes the parser read past what available() reports; stopping at available()
		// would leave it with only half the DER.
		X509CRL crl = new X509CRL(inParts(der));
		assertTrue(crl.isRevoke(BigInteger.valueOf(300)));
		// 8 lies between the revoked 7 and 300 but is not itself revoked.
		assertFalse(crl.isRevoke(BigInteger.valueOf(8)));
		assertTrue(crl.verify(caPub, session));
		assertTrue(new X509CRLParser(inParts(der), caPub, session).isRevoke(BigInteger.valueOf(300)));

		CRLInputStream in = new X509CRLStreamParser(new ByteArrayInputStream(der)).getRevokedCertStream();
		BigInteger[] buf = new BigInteger[5];
		// A buffer of 5 holds both entries, so read returns 2 and fills buf[0] and buf[1] in CRL
		// order.
		assertEquals(2, in.read(buf));
		assertArrayEquals(new BigInteger[] {BigInteger.valueOf(7), BigInteger.valueOf(300)},
				new BigInteger[] {buf[0], buf[1]});
		// Once every entry has been read, read returns 0 rather than -1.
		assertEquals(0, in.read(buf));
		in.close();

		X509CRLGenerator gen = new X509CRLGenerator();
		gen.setIssuer("CN=Test CA,C=CN");
		gen.setThisUpdate(new Date());
		gen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
		gen.setSignatureAlg("SHA1withRSAEncryption");
		gen.addRevokeCert(BigInteger.valueOf(42), new Date());
		// The CA's PKCS#8 private key encoding is wrapped as an RSA_Private JKey for the
		// generator.
		JKey caPrv = new JKey("RSA_Private", ca.getPrivate().getEncoded());
		X509CRL made = new X509CRL(gen.generateCRL(caPrv, session));
		assertTrue(made.isRevoke(BigInteger.valueOf(42)));
		assertTrue(made.verify(caPub, session));
	}

	/** der as a stream of two parts, whose available() reports only the first. */
	private static InputStream inParts(byte[] der) {
		// For an odd length, the second part gets the extra byte.
		int half = der.length / 2;
		// SequenceInputStream's available() counts only its current stream, so at the start it
		// reports just the first half.
		return new SequenceInputStream(new ByteArrayInputStream(der, 0, half),
				new ByteArrayInputStream(der, half, der.length - half));
	}
}
