package cn.com.talvevo.ida.util.pki.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

import java.util.Date;

/**
 * A UTCTime (YYMMDDhhmmssZ).
 */
public class DERUTCTime extends DERObject {

	public DERUTCTime(Date time) {
		super(new org.bouncycastle.asn1.DERUTCTime(time));
	}

	/** @param time e.g. "250102030405Z" */
	public DERUTCTime(String time) {
		super(new org.bouncycastle.asn1.DERUTCTime(time));
	}

	DERUTCTime(ASN1Primitive p) {
		super(p);
	}

	/** The time with a four-digit year, as yyyyMMddHHmmssGMT+hh:mm. */
	public String getAdjustedTime() {
		return ((ASN1UTCTime) bc).getAdjustedTime();
	}
}
