package cn.com.talvevo.mctk;

import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.lincense.LicContext;
import cn.com.talvevo.mctk.os.context.PnxContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test set-up of the toolkit. The licence check stays in the code; these tests begin behind it by
 * leaving LicContext in the state a passed check leaves (isL false), then initialise the key store
 * as the app does (CertUtils.getCertSupport).
 */
public final class TestToolkit {

	private TestToolkit() {
	}

	public static PnxContext context() {
		return PnxContext.createPnxContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Sets LicContext.isL: false is the state after a passed check, true the state of a fresh process (which
	 * also has no key store yet, whatever tests ran before in this JVM).
	 */
	public static void licenceState(PnxContext ctx, boolean isL) throws Exception {
		LicContext lic = LicContext.getLincenseContext(ctx);
		Field f = lic.getClass().getSuperclass().getDeclaredField("isL");
		f.setAccessible(true);
		f.setBoolean(lic, isL);
		if (isL) {
			Field store = PNXClientContext.class.getDeclaredField("keyStoreHandler");
			store.setAccessible(true);
			store.set(PNXClientContext.getInstance(ctx, "0"), null);
		}
	}

	/** The client context as a fresh process has it: licence not yet checked, no key store. */
	public static PNXClientContext clientBeforeLicence() throws Exception {
		PnxContext ctx = context();
		PNXClientContext client = PNXClientContext.getInstance(ctx, "0");
		licenceState(ctx, true);
		return client;
	}

	/** The client context behind the licence, with the soft key store initialised. */
	public static PNXClientContext clientBehindLicence() throws Exception {
		PnxContext ctx = context();
		PNXClientContext client = PNXClientContext.getInstance(ctx, "0");
		licenceState(ctx, false);
		client.initKeyStore("STORAGEAREA", "JITMODEL_CO");
		return client;
	}

	/** The certificate support of the client behind the licence. */
	public static CertSupport certSupport() throws Exception {
		return PNXCertContext.getInstance(clientBehindLicence()).createCertSupport();
	}

	/** A toolkit call that may throw. */
	public interface Call {
		void run() throws Exception;
	}

	/** What the call throws when it runs on a worker thread (the toolkit refuses some calls on the main thread), or null. */
	public static Throwable thrownOffMainThread(Call call) throws InterruptedException {
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		t.start();
		t.join();
		return thrown.get();
	}

	/**
	 * Stores an SM2 certificate as the offline apply does: the toolkit makes the key pair and P10,
	 * a test CA (BouncyCastle) issues it, the toolkit imports it. Returns its alias.
	 */
	public static String storeSm2Cert(CertSupport certs, String subject, String pwd) throws Exception {
		TestPki.bouncyCastle();
		String p10 = certs.requestP10WitchCredential(subject, pwd, 256, "SM2");
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(p10));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
		gen.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair ca = gen.generateKeyPair();
		Date now = new Date();
		byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test SM2 CA,C=CN"), BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000L), new Date(now.getTime() + 86400000L), req.getSubject(),
				req.getSubjectPublicKeyInfo())
				.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC").build(ca.getPrivate())).getEncoded();
		certs.importCertWithP7b(pwd, "SM2", new String(Base64.encode(der)));
		for (CertEntry entry : certs.getCertList()) {
			if (entry.getSerialNumber().equals(BigInteger.valueOf(now.getTime()))) {
				return entry.getAilas();
			}
		}
		throw new AssertionError("imported certificate is not listed");
	}
}
