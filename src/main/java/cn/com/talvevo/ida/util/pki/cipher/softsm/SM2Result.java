package cn.com.talvevo.ida.util.pki.cipher.softsm;

import java.math.BigInteger;

/**
 * An SM2 signature (r, s); after SM2.Sm2Verify, R holds the value that equals r when the
 * signature is valid (null when the signature is out of range).
 */
public class SM2Result {

	public BigInteger r;

	public BigInteger s;

	public BigInteger R;
}
