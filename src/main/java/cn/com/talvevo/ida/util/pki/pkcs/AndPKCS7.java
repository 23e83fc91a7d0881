/*
 * Adds counter-signatures to an existing PKCS#7 signed-data blob and verifies them. The session
 * and data fields must be set first, through the constructor, the setters or the three-argument
 * genP7_SignObj. genP7_SignObj loads the blob through PKCS7, hashes the first signer's encrypted
 * digest with each supplied key, and stores the new SignerInfos as a counterSignature
 * unauthenticated attribute on that first signer. It then rebuilds the SignedData with the merged
 * certificates. verifyP7Sign checks the outer signature first, then checks every counterSignature
 * attribute of the first signer. The p7 and cntInfo fields are replaced on every sign or verify
 * call.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERGeneralizedTime;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.cms.Attribute;
import cn.com.talvevo.ida.util.pki.asn1.cms.CMSAttributes;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Adds counter signatures to a PKCS#7 signed data structure and verifies them.
 */
public class AndPKCS7 {
	/**
	 * The session
	 */
	private Session session = null;

	/**
	 * The PKCS#7 container
	 */
	private byte[] p7data = null;

	/**
	 * appointed date format
	 */
	SimpleDateFormat dateF;

	/**
	 * a new PKCS7 object
	 */
	PKCS7 p7 = null;

	/**
	 * the ContentInfo
	 */
	ContentInfo cntInfo = null;

	// =========== Constructor ===========//
	/**
	 * Constructor
	 * 
	 */
	public AndPKCS7() {

	}

	/**
	 * 
	 * Constructor with parameters
	 * 
	 * @param p7data
	 *            PKCS#7 structure data
	 * @param sess
	 *            Session object
	 */
	public AndPKCS7(byte[] p7data, Session sess) {
		this.session = sess;
		this.p7data = p7data;
	}

	/**
	 * Set the Session
	 * 
	 */
	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Set the data
	 * 
	 * @param p7data
	 */
	public void setData(byte[] p7data) {
		this.p7data = p7data;
	}

	// =========== Sign =============//
	/**
	 * generate Signature
	 * 
	 * @param p7data
	 *            PKCS#7 structure data
	 * @param sess
	 *            Session object
	 * @param param
	 *            P7Param
	 * 
	 * @return byte[] the bytes of signature
	 * @throws PKIException
	 */
	public byte[] genP7_Sign(byte[] p7data, Session sess, P7Param param[]) throws PKIException {
		return Parser.writeDERObj2Bytes(genP7_SignObj(p7data, sess, param));
	}

	/**
	 * generate Signature,return java object
	 * 
	 * @param p7data
	 *            PKCS#7 structure data
	 * @param sess
	 *            Session object
	 * @param param
	 *            P7Param
	 * 
	 * @return DERObject the object of signature
	 * @throws PKIException
	 */
	public DERObject genP7_SignObj(byte[] p7data, Session sess, P7Param param[]) throws PKIException {
		// Overwrites the stored session and data, so later calls on this object that take no data,
		// such as verifyP7Sign, work on this same input.
		this.session = sess;
		this.p7data = p7data;
		return genP7_SignObj(param);
	}

	/**
	 * generate Signature
	 * 
	 * @param param
	 *            P7Param
	 * @return byte[] the bytes of signature
	 * @throws PKIException
	 */
	public byte[] genP7_Sign(P7Param[] param) throws PKIException {
		return Parser.writeDERObj2Bytes(genP7_SignObj(param));
	}

	/**
	 * generate Signature,return java object
	 * 
	 * @param param
	 *            P7Param
	 * @return DERObject the object of signature
	 * @throws PKIException
	 */
	public DERObject genP7_SignObj(P7Param[] param) throws PKIException {
		if (p7data == null || session == null)
			throw new PKIException("8216", "The parameter is incomplete, need session or p7 data.");
		// A fresh PKCS7 is loaded on every call, so p7 and cntInfo always describe the most recent
		// input.
		p7 = new PKCS7(session);
		p7.load(this.p7data);
		cntInfo = p7.getCntInfo();
		if (cntInfo == null)
			throw new PKIException("8216", "The parameter " + "is incomplete, load p7 data error.");
		// Only type 2 is accepted here, which the message treats as signed data; any other type is
		// rejected with code 8216.
		if (p7.GetType() != 2)
			throw new PKIException("8216", "The parameter is incomplete, p7 " + "is not signData.");
		SignedData signData = SignedData.getInstance((cntInfo.getContent()).getDERObject());
		ASN1EncodableVector vCert = new ASN1EncodableVector();
		ASN1Set certSet = signData.getCertificates();
		// orginal certs
		int i = 0;
		// The original certificates come first and the counter-signers' certificates are appended
		// after them; certSet may be null. No duplicate check is made here.
		for (i = 0; certSet != null && i < certSet.size(); i++) {
			vCert.add(certSet.getObjectAt(i));
		}
		// new certs
		for (i = 0; i < param.length; i++) {
			X509Cert x509certs[] = param[i].GetSignCerts();
			for (int j = 0; (x509certs != null) && (j < x509certs.length); j++)
				vCert.add(x509certs[j].getCertStructure());
		}
		DERSet certs = null;
		// When neither the input nor the params carry certificates, certs stays null and the
		// rebuilt SignedData has no certificate set.
		if (vCert.size() != 0)
			certs = new DERSet(vCert);
		ASN1Set signerInfos = signData.getSignerInfos();
		// Only the first SignerInfo is counter-signed; any other signers are copied later without
		// change.
		SignerInfo info = SignerInfo.getInstance(signerInfos.getObjectAt(0));
		if (info == null)
			throw new PKIException("8216", "The parameter " + "is incomplete, SignerInfo error.");

		ASN1EncodableVector vSignInfo = new ASN1EncodableVector();

		// One signing-time attribute is built before the loop, so every counter-signer in this
		// call carries the same time. Unless dateF is set, the time uses the yyMMddHHmmss'Z' UTC
		// pattern.
		Attribute timeAttr = getSignTimeAttr(getUTCSignTime(null));
		for (int signerIdx = 0; signerIdx < param.length; signerIdx++) {
			// Each param needs both a private key and a sign mechanism, or the whole call fails
			// before anything is returned.
			if ((param[signerIdx].GetPrvKey() == null) || (param[signerIdx].GetSignMech() == null))
				throw new PKIException("8216", "The parameter is incomplete");
			// The digest mechanism comes from the signer's own sign mechanism. The hash covers the
			// outer signer's encrypted digest, which is what ties this signature to that signer
			// rather than to the content.
			Mechanism digMech = Mechanism.signMech2DigMech(param[signerIdx].GetSignMech());
			// digest the EncryptedDigest
			byte[] hash = session.digest(digMech, info.getEncryptedDigest().getOctets());

			Attribute mDig = new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash)));

			// The authenticated attributes are contentType, signingTime and messageDigest, in that
			// order. AuthData2bytes encodes them into the bytes that are signed, and verifyP7Sign
			// re-encodes the parsed attributes the same way.
			DERObject authData[] = new DERObject[3];
			authData[0] = getCntTypeAttr(param[signerIdx].GetSignMech()).getDERObject();

			authData[1] = timeAttr.getDERObject();

			authData[2] = mDig.getDERObject();

			// set auth data
			param[signerIdx].setAuthData(authData);

			DERObjectIdentifier digOid = p7.Sign2DigOid(param[signerIdx].GetSignMech());
			AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digOid);

			byte[] data = p7.AuthData2bytes(authData);

			byte[] sign = session.sign(param[signerIdx].GetSignMech(), param[signerIdx].GetPrvKey(), data);
			// A null signature from the session aborts with code 8213.
			if (sign == null)
				throw new PKIException("8213", "Generated P7 structure failed");
			SignerInfo snInfo = p7.GetSignerInfo(param[signerIdx], sign);
			vSignInfo.add(snInfo);
		}
		DERSet infos = new DERSet(vSignInfo);
		// unathen data
		ASN1EncodableVector seqTmp = new ASN1EncodableVector();
		// Each attribute is a SEQUENCE holding the counterSignature OID and the SET of every
		// counter SignerInfo made in this call.
		seqTmp.add(PKCSObjectIdentifiers.pkcs9_at_counterSignature);
		seqTmp.add(infos);
		// Existing unauthenticated attributes are kept, and the new one is appended after them.
		// Calling again therefore adds a further counterSignature attribute rather than replacing
		// the earlier one.
		ASN1Set unAuths = ASN1Set.getInstance(info.getUnauthenticatedAttributes());
		ASN1EncodableVector vUnAuths = new ASN1EncodableVector();
		if (unAuths != null) {
			for (int unAuthIdx = 0; unAuthIdx < unAuths.size(); unAuthIdx++) {
				vUnAuths.add(unAuths.getObjectAt(unAuthIdx));
			}
		}
		vUnAuths.add(new DERSequence(seqTmp));
		DERSet unAuthInfos = new DERSet(vUnAuths);
		// new first signInfo
		SignerInfo newSignInfo = new SignerInfo(info.getVersion(), info.getIssuerAndSerialNumber(), info
				.getDigestAlgorithm(), info.getAuthenticatedAttributes(), info.getDigestEncryptionAlgorithm(), info
				.getEncryptedDigest(), unAuthInfos);

		ASN1EncodableVector vnewSignInfos = new ASN1EncodableVector();
		vnewSignInfos.add(newSignInfo);
		// new signInfos
		for (int infoIdx = 1; infoIdx < signerInfos.size(); infoIdx++) {
			vnewSignInfos.add(signerInfos.getObjectAt(infoIdx));
		}
		DERSet infos1 = new DERSet(vnewSignInfos);
		// sign data
		SignedData newSignData = new SignedData(signData.getVersion(), signData.getDigestAlgorithms(), signData
				.getContentInfo(), certs, signData.getCRLs(), infos1);

		ContentInfo newcntInfo = new ContentInfo(p7.GetTypeOid(2), newSignData);
		return newcntInfo.getDERObject();
	}

	// =========== Verify =============//
	/**
	 * get the P7Param of the P7 structure
	 * 
	 * @return the P7Param of the signed data
	 * @throws PKIException
	 *             if the P7 structure is not signed data
	 */
	public P7Param GetP7Cnt() throws PKIException {
		if (p7data == null || session == null)
			throw new PKIException("8216", "The parameter is incomplete, need session or p7 data.");
		// This method uses a local PKCS7, so it leaves the p7 field unchanged.
		PKCS7 p7 = new PKCS7(session);
		p7.load(p7data);
		if (p7.GetType() != 2)
			throw new PKIException("8216", "The parameter is incomplete, p7 " + "is not signData.");
		return p7.GetP7Cnt();
	}

	/**
	 * verifySign
	 * 
	 * @param src
	 *            source data
	 * @param certs
	 *            certificates
	 * @return true if verify success
	 * @throws PKIException
	 */
	public boolean verifyP7Sign(byte[] src, X509Cert certs[]) throws PKIException {
		if (p7data == null || session == null)
			throw new PKIException("8216", "The parameter is incomplete, need session or p7 data.");
		p7 = new PKCS7(session);
		p7.load(this.p7data);
		if (p7.GetType() != 2)
			throw new PKIException("8216", "The parameter is incomplete, p7 " + "is not signData.");
		// The outer signature is verified first; a failure returns false before any
		// counter-signature is looked at.
		boolean rv = p7.verifyP7Sign(src, certs);
		if (!rv)
			return rv;
		// verify the extended sign
		P7Param param = p7.GetP7Cnt();

		// Only the first signer's unauthenticated attributes are searched. Signed data that has
		// none throws instead of returning a result.
		DERObject objs[] = param.GetSignInfos()[0].getUnauths();
		if (objs == null)
			throw new PKIException("8216", "The parameter is " + "incomplete, parse unauth data.");
		// decode the counter sign
		for (int k = 0; k < objs.length; k++) {
			DERSequence seq = (DERSequence) DERSequence.getInstance(objs[k]);
			if (seq == null)
				throw new PKIException("8216", "The parameter is " + "incomplete, parse unauth data.");
			// Attributes other than counterSignature are skipped.
			if (!PKCSObjectIdentifiers.pkcs9_at_counterSignature.equals(seq.getObjectAt(0)))
				continue;
			p7signInfo[] infos = this.getConterSignInfos(seq);

			if (param.GetSignCerts() == null && certs == null)
				throw new PKIException("8216", "The parameter is " + "incomplete, no certs to verify");

			// The embedded certificates are used only when the caller passes none. Once
			// substituted, they stay in use for later attributes.
			if ((certs == null || certs.length == 0) && param.GetSignCerts() != null) {
				certs = param.GetSignCerts();
			}
			for (int i = 0; i < infos.length; i++) {
				Mechanism mech = new Mechanism(infos[i].getSignMech());
				// find the right cert
				String sn = infos[i].getSn();
				int j = 0;
				for (; j < certs.length; j++) {
					String tmpSn = certs[j].getSerialNumber().toString(16);
					if (sn.equals(tmpSn)) {
						break;
					}
				}
				if (j >= certs.length)
					throw new PKIException("8216", "The parameter is " + "incomplete,no cert to verify.");

				// the message digest must match the digest of the first signer's signature
				byte[] hash = session.digest(Mechanism.signMech2DigMech(mech), param.GetSignInfos()[0].getSignature());
				byte[] expected = Parser.writeDERObj2Bytes(new Attribute(CMSAttributes.messageDigest, new DERSet(
						new DEROctetString(hash))).getDERObject());
				DERObject[] auths = infos[i].getAuths();
				boolean digFound = false;
				for (int a = 0; auths != null && a < auths.length && !digFound; a++) {
					digFound = Arrays.equals(expected, Parser.writeDERObj2Bytes(auths[a]));
				}
				if (!digFound)
					return false;
				// The signature is checked against the re-encoded authenticated attributes, the
				// same bytes genP7_SignObj signed.
				byte[] data = p7.AuthData2bytes(infos[i].getAuths());
				rv = session.verifySign(mech, certs[j].getPublicKey(), data, infos[i].getSignature());
				if (!rv)
					return rv;
			}
		}
		// True only when the outer signature and every counter-signature checked pass. If there
		// are unauthenticated attributes but none is a counterSignature, the outer result is
		// returned.
		return rv;
	}

	// --------------------utils---------------
	/**
	 * @return the dateF
	 */
	public SimpleDateFormat getDateF() {
		return dateF;
	}

	/**
	 * 
	 * @param dateF
	 *            the date format used for the signing time
	 */
	public void setDateF(SimpleDateFormat dateF) {
		this.dateF = dateF;
	}

	/**
	 * 
	 * @param time
	 * @return DERGeneralizedTime
	 */
	public DERGeneralizedTime getSignTime(Date time) {
		// If dateF is set, this method and getUTCSignTime both use it and set its time zone to
		// UTC. Without dateF, this method writes 14 digits plus Z and the UTC variant writes 12
		// digits plus Z.
		SimpleDateFormat tmpDateFormat = this.dateF;
		if (tmpDateFormat == null)
			tmpDateFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		tmpDateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
		String d;
		if (time == null)
			d = tmpDateFormat.format(new Date());
		else
			d = tmpDateFormat.format(time);
		return new DERGeneralizedTime(d);
	}

	/**
	 * 
	 * @param time
	 * @return DERUTCTime
	 */
	public DERUTCTime getUTCSignTime(Date time) {
		// This mirrors getSignTime with a two-digit year, which is the form genP7_SignObj puts
		// into the signingTime attribute.
		SimpleDateFormat tmpDateFormat = this.dateF;
		if (tmpDateFormat == null)
			tmpDateFormat = new SimpleDateFormat("yyMMddHHmmss'Z'");
		tmpDateFormat.setTimeZone(new SimpleTimeZone(0, "Z"));
		String d;
		if (time == null)
			d = tmpDateFormat.format(new Date());
		else
			d = tmpDateFormat.format(time);
		return new DERUTCTime(d);
	}

	/**
	 * Wraps the time as the single value of a pkcs9 signingTime attribute.
	 */
	public Attribute getSignTimeAttr(DERUTCTime time) {
		ASN1EncodableVector vData1 = new ASN1EncodableVector();
		vData1.add(time);
		DERSet set1 = new DERSet(vData1);
		Attribute atr = new Attribute(PKCSObjectIdentifiers.pkcs9_at_signingTime, set1);
		return atr;

	}

	public Attribute getCntTypeAttr(Mechanism mech) {
		DERObjectIdentifier oid;
		// The SM3withSM2Encryption mechanism gets the GM data OID; every other mechanism gets the
		// standard PKCS data OID.
		if ("SM3withSM2Encryption".equals(mech.getMechanismType()))
			oid = PKCSObjectIdentifiers.gm_PKCS7_data;
		else
			oid = PKCSObjectIdentifiers.data;
		ASN1EncodableVector vData1 = new ASN1EncodableVector();
		vData1.add(oid);
		DERSet set1 = new DERSet(vData1);
		Attribute cntAtr = new Attribute(PKCSObjectIdentifiers.pkcs9_at_contentType, set1);
		return cntAtr;
	}

	public p7signInfo[] getConterSignInfos(DERSequence counterSigner) throws PKIException {
		// Element 1 of a counterSignature attribute is the SET of SignerInfos. It is parsed by a
		// PKCS7 that has no session, because only decoding happens here.
		DERSet sets = (DERSet) DERSet.getInstance(counterSigner.getObjectAt(1));
		PKCS7 pkcs7 = new PKCS7();
		return pkcs7.parserSignInfos(sets);

	}
}
