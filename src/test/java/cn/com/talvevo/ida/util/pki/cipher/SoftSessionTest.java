/*
 * Exercises the JSOFT_LIB session that open() creates once for all tests. SM2 signing and
 * encryption are cross-checked with BouncyCastle's SM2Signer and SM2Engine, and SM3 and SM4
 * against standard test vectors. SM4-CBC run through init, update and final must match one-shot
 * output; stream encryption is tried below and above one block; RSA and ECDSA must sign and
 * verify. A damaged SM2 ciphertext and a mechanism that cannot sign must fail with their error
 * codes. Session keys become BouncyCastle parameters through Util's hard-to-soft conversions, and
 * toC1C3C2 re-encodes the session's DER ciphertext for SM2Engine.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.TestPki;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job K5: the soft crypto session (JSOFT_LIB) as the toolkit opens it. */
public class SoftSessionTest {

	/**
	 * 1234567812345678 is the default SM2 user id of GM/T 0009. Passing it to SM2Signer gives the
	 * BouncyCastle side the same Z hash as the session, and signatures only match across the two
	 * when both hash the same id.
	 */
	private static final byte[] ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

	private static Session session;

	@BeforeClass
	public static void open() throws Exception {
		session = TestPki.session();
	}

	@Test
	public void sm2SignAndEncryptInteroperateWithBouncyCastle() throws Exception {
		JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
		byte[] data = "the evidence to sign".getBytes(StandardCharsets.UTF_8);
		SM2 sm2 = SM2.Instance();
		ECPublicKeyParameters pub = new ECPublicKeyParameters(
				sm2.ecc_curve.decodePoint(Util.hardKey2SoftPubKey(pair.getPublicKey())), sm2.ecc_bc_spec);
		ECPrivateKeyParameters prv = new ECPrivateKeyParameters(
				Util.hardKey2SoftPrivKey(pair.getPrivateKey()), sm2.ecc_bc_spec);

		byte[] sig = session.sign(Mechanisms.SM3_SM2, pair.getPrivateKey(), data);
		assertTrue(session.verifySign(Mechanisms.SM3_SM2, pair.getPublicKey(), data, sig));
		assertFalse(session.verifySign(Mechanisms.SM3_SM2, pair.getPublicKey(), "other".getBytes(), sig));
		SM2Signer bc = new SM2Signer();
		bc.init(false, new ParametersWithID(pub, ID));
		bc.update(data, 0, data.length);
		// A session signature verifying under BouncyCastle shows that the two agree on Z, on the
		// digest and on the signature encoding.
		assertTrue(bc.verifySignature(sig));
		bc.init(true, new ParametersWithID(prv, ID));
		bc.update(data, 0, data.length);
		// This checks the reverse direction: a BouncyCastle signature over the same data and id
		// must pass the session's check.
		assertTrue(session.verifySign(Mechanisms.SM3_SM2, pair.getPublicKey(), data, bc.generateSignature()));

		byte[] enc = session.encrypt(Mechanisms.SM2_RAW, pair.getPublicKey(), data);
		assertArrayEquals(data, session.decrypt(Mechanisms.SM2_RAW, pair.getPrivateKey(), enc));
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, prv);
		// SM2_RAW output is a DER SM2Cipher, while SM2Engine in C1C3C2 mode reads the raw point,
		// then the hash, then the ciphertext, so the DER is re-encoded first.
		byte[] raw = toC1C3C2(enc);
		assertArrayEquals(data, engine.processBlock(raw, 0, raw.length));
	}

	@Test
	public void sm3AndSm4GiveTheStandardsTestValues() throws Exception {
		// GB/T 32905 A.1 and GB/T 32907 A.1
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				Hex.toHexString(session.digest(Mechanisms.SM3, "abc".getBytes(StandardCharsets.US_ASCII))));
		byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
		// A clone keeps setPad(false) off the shared SM4_ECB constant. Without padding, the one
		// 16-byte block in the standard's example, the key used as plaintext, gives exactly one
		// block out.
		Mechanism ecb = Mechanisms.SM4_ECB.clone();
		ecb.setPad(false);
		assertEquals("681edf34d206965e86b3e94f536e4246",
				Hex.toHexString(session.encrypt(ecb, new JKey("SM4", key), key)));
	}

	@Test
	public void partialBlocksOfSm4CbcAndAesStream() throws Exception {
		JKey key = session.generateKey(new Mechanism("SM4"), 128);
		byte[] iv = session.generateRandom(new Mechanism("Random"), 16);
		byte[] data = session.generateRandom(new Mechanism("Random"), 40);
		// Cloned again, so the IV is set only on this copy. The setters return their object, which
		// lets the calls chain.
		Mechanism cbc = Mechanisms.SM4_CBC.clone().setParam2This(new CBCParam().setIv2This(iv));
		byte[] oneShot = session.encrypt(cbc, key, data);

		JHandle h = session.encryptInit(cbc, key);
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// The first part of 7 bytes is shorter than a 16-byte block, so update may hold all of it
		// and return null. The second part carries the remaining 33 bytes.
		for (byte[] part : new byte[][] {Arrays.copyOfRange(data, 0, 7), Arrays.copyOfRange(data, 7, 40)}) {
			byte[] out = session.encryptUpdate(h, cbc, part);
			if (out != null) {
				parts.write(out);
			}
		}
		// encryptFinal with empty input flushes the held tail and any padding; all parts joined
		// must equal the one-shot ciphertext.
		parts.write(session.encryptFinal(h, cbc, new byte[0]));
		assertArrayEquals(oneShot, parts.toByteArray());
		assertArrayEquals(data, session.decrypt(cbc, key, oneShot));

		// a stream shorter than a block
		JKey aes = session.generateKey(Mechanisms.AES_KEY, 128);
		byte[] ten = Arrays.copyOf(data, 10);
		// 10 bytes are fewer than one 16-byte AES block, so the stream ends inside its first
		// block.
		byte[] enc = session.encrypt(Mechanisms.AES_ECB, aes, new ByteArrayInputStream(ten));
		assertArrayEquals(ten, session.decrypt(Mechanisms.AES_ECB, aes, enc));

		// streams of several 1024-byte pieces, written to and read from an output stream
		JKeyPair sm2 = session.generateKeyPair(new Mechanism("SM2"), 256);
		// 2500 bytes split into two full 1024-byte pieces plus 452, so the last piece is partial.
		byte[] big = session.generateRandom(new Mechanism("Random"), 2500);
		// SM4 uses one key in both directions; SM2 encrypts with the public key and decrypts with
		// the private key.
		JKey[][] keys = {{key, key}, {sm2.getPublicKey(), sm2.getPrivateKey()}};
		Mechanism[] mechs = {Mechanisms.SM4_ECB, Mechanisms.SM2_RAW};
		for (int i = 0; i < mechs.length; i++) {
			ByteArrayOutputStream sealed = new ByteArrayOutputStream();
			ByteArrayOutputStream opened = new ByteArrayOutputStream();
			session.encrypt(mechs[i], keys[i][0], new ByteArrayInputStream(big), sealed);
			session.decrypt(mechs[i], keys[i][1], new ByteArrayInputStream(sealed.toByteArray()), opened);
			// The message is the mechanism type, so a failure names which of the two cases broke.
			assertArrayEquals(mechs[i].getMechanismType(), big, opened.toByteArray());
		}
	}

	@Test
	public void rsaAndEcdsaSignaturesVerifyThroughTheSession() throws Exception {
		byte[] data = "pkcs1".getBytes(StandardCharsets.US_ASCII);
		// Each row gives the key algorithm, the key size in bits and the signature mechanism name.
		String[][] cases = {{"RSA", "1024", "SHA256withRSAEncryption"}, {"ECDSA", "256", "SHA256withECDSA"}};
		for (String[] c : cases) {
			JKeyPair pair = session.generateKeyPair(new Mechanism(c[0]), Integer.parseInt(c[1]));
			Mechanism mech = new Mechanism(c[2]);
			byte[] sig = session.sign(mech, pair.getPrivateKey(), data);
			assertTrue(c[2], session.verifySign(mech, pair.getPublicKey(), data, sig));
			assertFalse(c[2], session.verifySign(mech, pair.getPublicKey(), "other".getBytes(), sig));
		}
	}

	@Test
	public void tamperedSm2CiphertextAndUnsignableMechanismAreRefused() throws Exception {
		JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
		byte[] enc = session.encrypt(Mechanisms.SM2_RAW, pair.getPublicKey(), "secret".getBytes());
		// The DER ends with the C2 octets (order x, y, C3, C2, as toC1C3C2 reads it), so flipping
		// the last bit changes C2 and its SM3 hash no longer matches C3.
		enc[enc.length - 1] ^= 1;
		try {
			session.decrypt(Mechanisms.SM2_RAW, pair.getPrivateKey(), enc);
			fail("a changed ciphertext must fail its C3 check");
		} catch (PKIException e) {
			assertEquals("8121", e.getErrCode());
		}
		try {
			// An SM2 private key paired with a cipher mechanism: sign throws error code 8125.
			session.sign(Mechanisms.SM4_ECB, pair.getPrivateKey(), enc);
			fail("SM4_ECB cannot sign");
		} catch (PKIException e) {
			assertEquals("8125", e.getErrCode());
		}
	}

	/** GM/T 0009 SM2Cipher {x, y, C3, C2} as BouncyCastle's 04||x||y||C3||C2. */
	private static byte[] toC1C3C2(byte[] der) {
		ASN1Sequence seq = ASN1Sequence.getInstance(der);
		// getPositiveValue drops the extra zero byte DER puts before an integer whose top bit is
		// set.
		BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
		BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
		// asUnsignedByteArray(32, …) left-pads each coordinate back to 32 bytes where DER dropped
		// leading zeros. 1 + 32 + 32 gives the 65-byte uncompressed point, prefix 0x04, followed
		// by C3 and then C2.
		return Arrays.concatenate(new byte[] {4}, BigIntegers.asUnsignedByteArray(32, x),
				BigIntegers.asUnsignedByteArray(32, y), Arrays.concatenate(
						ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
						ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets()));
	}
}
