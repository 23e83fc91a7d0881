package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 signature of GB/T 32918.2 on the curve sm2p256v1, over BouncyCastle's EC arithmetic:
 * the user hash Z, signing and verifying a digest e = SM3(Z || M).
 */
public class SM2 {

	private static final SM2 INSTANCE = new SM2();

	private final SecureRandom random = new SecureRandom();

	private final BigInteger ecc_n;

	public final ECCurve ecc_curve;

	public final ECPoint ecc_point_g;

	public final ECDomainParameters ecc_bc_spec;

	public final ECKeyPairGenerator ecc_key_pair_generator;

	private SM2() {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		ecc_curve = x9.getCurve();
		ecc_point_g = x9.getG();
		ecc_n = x9.getN();
		ecc_bc_spec = new ECDomainParameters(ecc_curve, ecc_point_g, ecc_n, x9.getH());
		ecc_key_pair_generator = new ECKeyPairGenerator();
		ecc_key_pair_generator.init(new ECKeyGenerationParameters(ecc_bc_spec, random));
	}

	public static SM2 Instance() {
		return INSTANCE;
	}

	/** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GB/T 32918.2 5.5. */
	public byte[] Sm2GetZ(byte[] userId, ECPoint userKey) {
		SM3Digest sm3 = new SM3Digest();
		int bits = userId.length * 8;
		sm3.update((byte) (bits >> 8 & 0xFF));
		sm3.update((byte) (bits & 0xFF));
		sm3.BlockUpdate(userId, 0, userId.length);
		ECPoint g = ecc_point_g.normalize();
		ECPoint p = userKey.normalize();
		byte[][] parts = {ecc_curve.getA().getEncoded(), ecc_curve.getB().getEncoded(),
				g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
				p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded()};
		for (byte[] part : parts) {
			sm3.BlockUpdate(part, 0, part.length);
		}
		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}

	/** Signs the digest md with the private key userD (userKey = userD * G) into sm2Result r, s. */
	public void Sm2Sign(byte[] md, BigInteger userD, ECPoint userKey, SM2Result sm2Result) {
		BigInteger e = new BigInteger(1, md);
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, ecc_n.subtract(BigInteger.ONE), random);
			BigInteger x1 = ecc_point_g.multiply(k).normalize().getAffineXCoord().toBigInteger();
			r = e.add(x1).mod(ecc_n);
			if (r.signum() == 0 || r.add(k).equals(ecc_n)) {
				s = BigInteger.ZERO;
				continue;
			}
			BigInteger dPlus1Inv = userD.add(BigInteger.ONE).modInverse(ecc_n);
			s = dPlus1Inv.multiply(k.subtract(r.multiply(userD))).mod(ecc_n);
		} while (s.signum() == 0);
		sm2Result.r = r;
		sm2Result.s = s;
	}

	/**
	 * Verifies (r, s) over the digest md: sets sm2Result.R to (e + x1) mod n, which equals r for a
	 * valid signature, or to null when r or s is out of range.
	 */
	public void Sm2Verify(byte[] md, ECPoint userKey, BigInteger r, BigInteger s, SM2Result sm2Result) {
		sm2Result.R = null;
		if (!inRange(r) || !inRange(s)) {
			return;
		}
		BigInteger t = r.add(s).mod(ecc_n);
		if (t.signum() == 0) {
			return;
		}
		ECPoint x1y1 = ECAlgorithms.sumOfTwoMultiplies(ecc_point_g, s, userKey, t).normalize();
		if (x1y1.isInfinity()) {
			return;
		}
		BigInteger e = new BigInteger(1, md);
		sm2Result.R = e.add(x1y1.getAffineXCoord().toBigInteger()).mod(ecc_n);
	}

	private boolean inRange(BigInteger v) {
		return v != null && v.signum() > 0 && v.compareTo(ecc_n) < 0;
	}
}
