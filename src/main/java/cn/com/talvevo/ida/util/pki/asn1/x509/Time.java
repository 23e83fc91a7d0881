package cn.com.talvevo.ida.util.pki.asn1.x509;

import cn.com.talvevo.ida.util.pki.asn1.ASN1Encodable;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;

import java.util.Date;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }; dates from 1950 to 2049 are
 * written as UTCTime, others as GeneralizedTime.
 */
public class Time extends ASN1Encodable {

	private final org.bouncycastle.asn1.x509.Time time;

	public Time(Date date) {
		time = new org.bouncycastle.asn1.x509.Time(date);
	}

	/** @param time a UTCTime or GeneralizedTime */
	public Time(DERObject time) {
		this.time = org.bouncycastle.asn1.x509.Time.getInstance(bc(time));
	}

	public Date getDate() {
		return time.getDate();
	}

	protected org.bouncycastle.asn1.ASN1Encodable toBC() {
		return time;
	}
}
