/*
 * Builds PKI test material without the toolkit: 1024-bit RSA key pairs from the BouncyCastle
 * provider, and certificates and CRLs assembled from their TBS structures and signed with
 * SHA256withRSA by sign. cert and crl both wrap the TBS, the algorithm identifier and a signature
 * bit string into the outer SEQUENCE, with the same SHA256_RSA identifier inside and outside the
 * TBS. sign requests the BC provider by name, so bouncyCastle, which rsa calls, must run first.
 * session gives tests a Session of the JSOFT_LIB soft library from JCrypto.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Date;

/** Test data for the PKI tests: RSA keys, certificates and CRLs made with BouncyCastle's low-level ASN.1. */
public final class TestPki {

	/**
	 * One identifier fills both the TBS signature field and the outer signatureAlgorithm, which
	 * X.509 requires to match; its parameters are NULL, as RSA PKCS#1 identifiers carry.
	 */
	public static final AlgorithmIdentifier SHA256_RSA =
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

	private TestPki() {
	}

	public static Session session() throws Exception {
		// The library must be initialised before a session can be opened on it, and this is
		// repeated on every call.
		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		return JCrypto.getInstance().openSession("JSOFT_LIB");
	}

	/** Adds the BouncyCastle provider if it is missing. */
	public static void bouncyCastle() {
		// The lookup by name means repeated calls add the provider only once.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static KeyPair rsa() throws Exception {
		bouncyCastle();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** An RSA-signed certificate for pub, issued by issuerDn with issuerKey. */
	public static byte[] cert(String subjectDn, PublicKey pub, String issuerDn, PrivateKey issuerKey,
			BigInteger serial, Extensions ext) throws Exception {
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new ASN1Integer(serial));
		g.setIssuer(new X500Name(issuerDn));
		g.setSubject(new X500Name(subjectDn));
		// Validity starts one hour back (3600000 ms), so the certificate is already valid against
		// a clock read moments later. It ends 365 days ahead (86400000 ms × 365).
		g.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600000L)));
		g.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L * 365)));
		// The subject key goes in through its standard X.509 SubjectPublicKeyInfo encoding.
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pub.getEncoded()));
		g.setSignature(SHA256_RSA);
		if (ext != null) {
			g.setExtensions(ext);
		}
		TBSCertificate tbs = g.generateTBSCertificate();
		// The issuer key signs the DER of the TBS. In selfSigned, issuer and subject keys come
		// from the same pair, so the certificate signs itself.
		return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {tbs, SHA256_RSA,
				new DERBitString(sign(issuerKey, tbs.getEncoded()))}).getEncoded();
	}

	/** A self-signed certificate of dn with serial 1. */
	public static byte[] selfSigned(String dn, KeyPair kp) throws Exception {
		return cert(dn, kp.getPublic(), dn, kp.getPrivate(), BigInteger.ONE, null);
	}

	/** A CRL of issuerDn revoking the given serials. */
	public static byte[] crl(String issuerDn, PrivateKey issuerKey, BigInteger... revoked) throws Exception {
		V2TBSCertListGenerator g = new V2TBSCertListGenerator();
		g.setIssuer(new X500Name(issuerDn));
		g.setSignature(SHA256_RSA);
		g.setThisUpdate(new Time(new Date()));
		// nextUpdate is one day (86400000 ms) after thisUpdate.
		g.setNextUpdate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
		for (BigInteger sn : revoked) {
			// Each serial is revoked as of now. In BouncyCastle's generator, a reason of 0 adds no
			// reason-code extension to the entry.
			g.addCRLEntry(new ASN1Integer(sn), new Time(new Date()), 0);
		}
		TBSCertList tbs = g.generateTBSCertList();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(SHA256_RSA);
		v.add(new DERBitString(sign(issuerKey, tbs.getEncoded())));
		// A CRL has the same three-part outer SEQUENCE as a certificate; here it is built with a
		// vector instead of an array.
		return new DERSequence(v).getEncoded();
	}

	private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA", "BC");
		s.initSign(key);
		s.update(data);
		return s.sign();
	}
}
