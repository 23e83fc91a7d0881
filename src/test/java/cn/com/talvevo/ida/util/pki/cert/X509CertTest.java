/*
 * Builds a CA-signed RSA certificate through TestPki, with a critical keyUsage and a non-critical
 * basicConstraints extension. It then reads the certificate through X509Cert and checks the names,
 * serial, validity, algorithm name, key type and both extensions. With a soft session, the
 * signature verifies under the CA key, taken from a self-signed CA certificate, and fails under
 * the certificate's own key.
 */
package cn.com.talvevo.ida.util.pki.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

/** Job K1: a BouncyCastle-made certificate read and verified through X509Cert. */
public class X509CertTest {

	@Test
	public void parseInspectAndVerify() throws Exception {
		KeyPair ca = TestPki.rsa();
		KeyPair user = TestPki.rsa();
		KeyUsage ku = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		Extensions ext = new Extensions(new Extension[] {
				new Extension(Extension.keyUsage, true, ku.getEncoded()),
				new Extension(Extension.basicConstraints, false, new BasicConstraints(false).getEncoded())});
		byte[] der = TestPki.cert("CN=Alice,O=Talvevo,C=CN", user.getPublic(), "CN=Test CA,C=CN",
				ca.getPrivate(), BigInteger.valueOf(0x1234), ext);

		X509Cert cert = new X509Cert(der);
		assertTrue(cert.getSubject().contains("CN=Alice"));
		assertTrue(cert.getIssuer().contains("CN=Test CA"));
		// Serial 0x1234 comes back as "1234", so getStringSerialNumber gives hex digits, not the
		// decimal 4660.
		assertEquals("1234", cert.getStringSerialNumber());
		assertTrue(cert.checkValidity(new Date()));
		assertEquals("SHA256withRSAEncryption", cert.getSignatureAlgName());
		assertEquals("RSA_Public", cert.getPublicKey().getKeyType());
		// The keyUsage value bytes encoded by BouncyCastle come back byte for byte from encode().
		assertArrayEquals(ku.getEncoded(), cert.getKeyUsage().encode());
		assertTrue(cert.getKeyUsage().getCritical());
		// basicConstraints is identified by its OID 2.5.29.19.
		assertEquals("2.5.29.19", cert.getBasicConstraints().getOID());

		Session session = TestPki.session();
		// The self-signed certificate uses the same CA pair and DN, so its public key is the one
		// that signed cert.
		X509Cert caCert = new X509Cert(TestPki.selfSigned("CN=Test CA,C=CN", ca));
		assertTrue(cert.verify(caCert.getPublicKey(), session));
		// cert was signed with the CA private key, not Alice's, so her own public key must fail
		// verification.
		assertFalse(cert.verify(cert.getPublicKey(), session));
	}
}
