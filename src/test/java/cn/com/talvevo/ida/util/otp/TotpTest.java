/*
 * Checks the SHA1, SHA256 and SHA512 TOTP generators against the RFC 6238 appendix B table. Each
 * generator gets the ASCII seed of the length its hash uses (20, 32 or 64 bytes), a 30-second step
 * given in milliseconds, and the six listed times. The tests also check that a value below eight
 * digits keeps its leading zeros, and that an offset of one step gives the same code as a time one
 * step later.
 */
package cn.com.talvevo.ida.util.otp;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/** Job K7: the SHA1/SHA256/SHA512 TOTP classes against the test values of RFC 6238, appendix B. */
public class TotpTest {

	private static final byte[] SEED20 = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SEED32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SEED64 = "1234567890123456789012345678901234567890123456789012345678901234"
			.getBytes(StandardCharsets.US_ASCII);

	/**
	 * Times are in seconds and check multiplies them by 1000 for Date; the last value,
	 * 20000000000, exceeds int, so the array is long.
	 */
	private static final long[] TIMES = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};

	private static void check(SHATOTP totp, String... expected) throws Exception {
		// The step is in milliseconds: 30000 is the 30-second step of the RFC. Digits are left at
		// the default, which the eight-digit expectations show to be eight.
		totp.setStep(30000);
		for (int i = 0; i < TIMES.length; i++) {
			assertEquals("T=" + TIMES[i], expected[i], totp.generateTOTP(new Date(TIMES[i] * 1000), 0));
		}
	}

	@Test
	public void rfc6238Values() throws Exception {
		check(new SHA1TOTP(SEED20), "94287082", "07081804", "14050471", "89005924", "69279037", "65353130");
		check(new SHA256TOTP(SEED32), "46119246", "68084774", "67062674", "91819424", "90698825", "77737706");
		check(new SHA512TOTP(SEED64), "90693936", "25091201", "99943326", "93441116", "38618901", "47863826");
		SHA1TOTP padded = new SHA1TOTP(SEED20);
		padded.setStep(30000);
		// at T=17400 s the truncated value is 591651, of six digits
		assertEquals("00591651", padded.generateTOTP(new Date(17400L * 1000), 0));
	}

	@Test
	public void offsetMovesByWholeSteps() throws Exception {
		SHA1TOTP totp = new SHA1TOTP(SEED20);
		totp.setStep(30000);
		// With six digits, the eight-digit code 14050471 for T=1111111111 keeps its last six,
		// 050471, including the leading zero.
		totp.setDigits(6);
		// 1111111081 / 30 floors to 37037036, and an offset of 1 adds one step to give 37037037.
		// That is the counter of 1111111111 / 30, so both calls must give the same code.
		assertEquals(totp.generateTOTP(new Date(1111111111L * 1000), 0),
				totp.generateTOTP(new Date(1111111081L * 1000), 1));
		assertEquals("050471", totp.generateTOTP(new Date(1111111111L * 1000), 0));
	}
}
