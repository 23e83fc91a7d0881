/*
 * Holds an SM2 signature as the integer pair r and s. It can be built from two integers, from an
 * ASN.1 sequence, or from raw DER bytes, and it always encodes back as a two-element sequence.
 */
package cn.com.talvevo.ida.util.pki.asn1.mof;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DEREncodable;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

import java.math.BigInteger;
import java.util.Enumeration;

public class SM2Signature implements DEREncodable
{
	DERInteger								r;
	DERInteger								s;

	public SM2Signature(DERInteger r, DERInteger s)
	{
		this.r = r;
		this.s = s;
	}

	public static SM2Signature getInstance(Object obj)
	{
		if ((obj == null) || (obj instanceof SM2Signature))
		{
			return (SM2Signature) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new SM2Signature((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException("unknown object in factory for SM2Signature");
	}

	public SM2Signature(ASN1Sequence seq)
	{
		Enumeration					e = seq.getObjects();		
		
		// The first two elements are taken as r and then s; any further elements are ignored.
		this.r = (DERInteger) e.nextElement();	
		this.s = (DERInteger) e.nextElement();	
	}

	/**
	 * Parses a DER-encoded SEQUENCE { r INTEGER, s INTEGER } with short-form lengths.
	 * 
	 * @param signdata
	 * @throws PKIException
	 */
	public SM2Signature(byte[] signdata) throws PKIException
	{
		// Only the leading SEQUENCE tag is checked; bytes 1 and 2 (the total length and the
		// INTEGER tag) are assumed and never read.
		if (signdata[0] != 0x30)
			throw new PKIException("signdata format is wrong!");
		
		// Example for a 32-byte r: rlen is signdata[3] = 32 and r occupies indexes 4 to 35. Index
		// 36 holds the next tag, slen is read at index 37 (rlen + 5), and s is copied from index
		// 38 (6 + rlen). A length byte above 127 becomes negative as an int and fails the check.
		int rlen = (int) signdata[3];
		if (rlen != 31 && rlen != 32 && rlen != 33)
			throw new PKIException("the length of r value in signdata is "+rlen);
		
		byte[] r = new byte[rlen];
		System.arraycopy(signdata, 4, r, 0, rlen);
		
		int slen = (int) signdata[rlen+5];
		if (slen != 31 && slen != 32 && slen != 33)
			throw new PKIException("the length of s value in signdata is "+slen);
		
		byte[] s = new byte[slen];
		System.arraycopy(signdata, 6+rlen, s, 0, slen);
		
		// Signum 1 treats the bytes as unsigned, so the leading zero byte of a 33-byte value adds
		// nothing to the number.
		this.r = new DERInteger(new BigInteger(1, r));
		this.s = new DERInteger(new BigInteger(1, s));
	}

	public DERObject getDERObject()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();

		v.add(this.r);
		v.add(this.s);
		return new BERSequence(v);
	}

}
