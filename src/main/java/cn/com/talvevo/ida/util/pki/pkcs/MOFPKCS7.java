/*
 * Builds and checks a GM signed-data variant. The signature covers the SM3 digest of the data, and
 * optionally also the SM3 digest of a DER-encoded ServerInfo made from a server name and the
 * current UTC time. genP7_Sign signs with the first param's SM2 key and, when extend data is
 * requested, also stores the bitwise AND of the two digests. load accepts PEM, Base64 or DER and
 * keeps the parsed signed data and embedded certificates. verifyP7Sign repeats the digests over
 * the signedData set by load or genP7_Sign. Digests always run on a software session, opened
 * separately when the main session is not one.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.mof.MOFSignedData;
import cn.com.talvevo.ida.util.pki.asn1.mof.SM2Signature;
import cn.com.talvevo.ida.util.pki.asn1.mof.ServerInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * 
 * MOF PKCS7 signature utility.
 * 
 */
public class MOFPKCS7 {

	private Session session;

	private Session digSession;

	private P7Param p7cnt;

	private MOFSignedData signedData;

	public MOFPKCS7(Session session) throws PKIException {
		this.session = session;
		// Reusing a JSoftLib session avoids opening a second one. Any other session, including
		// null, triggers the initialization and opening of a JSOFT_LIB session for hashing.
		if (session instanceof JSoftLib) {
			this.digSession = session;
		} else {
			JCrypto jc = JCrypto.getInstance();
			jc.initialize("JSOFT_LIB", null);
			this.digSession = jc.openSession("JSOFT_LIB");
		}
	}

	/**
	 * 
	 * Decode pkcs7 signature data.
	 * 
	 * @param data
	 * @return the type of the loaded content
	 * @throws PKIException
	 */
	public int load(byte[] data) throws PKIException {
		// After PEM unwrapping, the bytes are Base64-decoded only when they look Base64-encoded,
		// so raw DER is also accepted. Any failure, including one from parserCnt, is wrapped as
		// code 8211.
		byte[] decoded = Parser.decodePem(data);
		boolean isB64 = Parser.isBase64Encode(decoded);
		byte[] raw = isB64 ? Base64.decode(decoded) : decoded;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(raw);
			ASN1InputStream ais = new ASN1InputStream(bis);
			ContentInfo cntInfo = new ContentInfo((ASN1Sequence) ais.readObject());
			ais.close();
			bis.close();
			return parserCnt(cntInfo);
		} catch (Exception ex) {
			throw new PKIException("8211", "Load P7 object error", ex);
		}
	}

	/**
	 * 
	 * Parse the content info by its content type.
	 * 
	 * @param info
	 * @return 2 for signed data, 3 for enveloped data, 4 for signed and
	 *         enveloped data, 0 otherwise
	 * @throws PKIException
	 */
	private int parserCnt(ContentInfo info) throws PKIException {
		DERObjectIdentifier cntType = info.getContentType();
		// p7cnt is replaced on every load. Only signed data sets signedData and the certificates;
		// other types return their code and leave any earlier signedData in place.
		p7cnt = new P7Param();
		if (cntType.equals(PKCSObjectIdentifiers.gm_PKCS7_signedData)) { // signData
			signedData = MOFSignedData.getInstance(info.getContent());
			p7cnt.SetSignCerts(GetCerts(signedData.getCertificates()));
			return 2;
		} else if (cntType.equals(PKCSObjectIdentifiers.gm_PKCS7_envelopedData)) { // enveloped
			return 3;
		} else if (cntType.equals(PKCSObjectIdentifiers.gm_PKCS7_signedAndEnvelopedData)) { // signAndEnveloped
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * 
	 * Verify pkcs7 signature data.
	 * 
	 * @param src
	 * @param certs
	 * @return true if the signature is valid
	 * @throws PKIException
	 */
	public boolean verifyP7Sign(byte[] src, X509Cert certs[]) throws PKIException {
		if (session == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0100);
		}
		if (src == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0104);
		}
		if (signedData == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0105);
		}
		// The embedded certificates are used only when the caller supplies none.
		if ((certs == null || certs.length == 0) && p7cnt != null && p7cnt.GetSignCerts() != null)
			certs = p7cnt.GetSignCerts();

		// The ServerInfo is re-encoded from the parsed structure, and its digest must equal the
		// one the signer computed.
		byte[] tmpDig = digSession.digest(Mechanisms.SM3, Parser.writeDERObj2Bytes(signedData.getServerInfo()));

		byte[] srcDig = digSession.digest(Mechanisms.SM3, src);

		DEROctetString extendData = signedData.getExtendData();

		// Extend data means the signer signed both digests concatenated. Its AND bytes are checked
		// first, and each byte must match; for example, 0xF0 & 0x3C gives 0x30. The loop relies on
		// 32-byte SM3 digests.
		if (extendData != null) {
			byte[] andDig = new byte[32];
			for (int i = 0; i < 32; i++) {
				andDig[i] = (byte) ((srcDig[i]) & tmpDig[i]);
			}
			if (!Arrays.equals(andDig, extendData.getOctets())) {
				return false;
			}
			srcDig = ArraysUtil.concat(srcDig, tmpDig);
		}
		boolean res =
				session.verifySign(Mechanisms.SM3_SM2.clone(), certs[0].getPublicKey(), srcDig, Parser.writeDERObj2Bytes(signedData.getSignature()));
		return res;
	}

	/**
	 * 
	 * Generate pkcs7 signature data.
	 * 
	 * @param data data to sign
	 * @param serverName server name
	 * @param param signature param
	 * @param containCert whether has cert
	 * @param hasExtend whether has extend data
	 * 
	 * @return the encoded content info
	 * @throws PKIException
	 */
	public byte[] genP7_Sign(byte[] data, byte[] serverName, P7Param[] param, boolean containCert, boolean hasExtend) throws PKIException {
		if (session == null) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0100);
		}
		if (param == null || param.length == 0) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0101);
		}
		// Only the SM3_SM2 mechanism is accepted.
		if (!param[0].GetSignMech().equals(Mechanisms.SM3_SM2)) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0102, param[0].GetSignMech().toString());
		}
		if (containCert && (param[0].GetSignCerts() == null || param[0].GetSignCerts().length == 0)) {
			throw new PKIException(PKI30ExceptionMessage.PK30E0103);
		}
		AlgorithmIdentifier algoDig = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM3);
		AlgorithmIdentifier algoEnc = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_SIGN);
		DERSet certs = null;

		if (containCert) {
			ASN1EncodableVector vCert = new ASN1EncodableVector();

			// Only the first certificate of the first param is embedded.
			vCert.add(param[0].GetSignCerts()[0].getCertStructure());

			certs = new DERSet(vCert);
		}

		// The current time goes into ServerInfo, so two calls on the same data produce different
		// output.
		ServerInfo sinfo = new ServerInfo(new DEROctetString(serverName), new DERUTCTime(new Date()));

		byte[] tmpDig = digSession.digest(Mechanisms.SM3.clone(), Parser.writeDERObj2Bytes(sinfo));

		byte[] srcDig = digSession.digest(Mechanisms.SM3.clone(), data);

		// Only param[0] signs, and any further params are ignored. With hasExtend, the signed
		// input is the 64-byte concatenation of the data digest and the ServerInfo digest; without
		// it, only the 32-byte data digest is signed.
		byte[] sign =
				session.sign(Mechanisms.SM3_SM2.clone(), param[0].GetPrvKey(), hasExtend ? ArraysUtil.concat(srcDig, tmpDig) : srcDig);

		SM2Signature signature = new SM2Signature(sign);

		DEROctetString extendData = null;

		if (hasExtend) {
			byte[] andDig = new byte[32];
			for (int i = 0; i < 32; i++) {
				andDig[i] = (byte) ((srcDig[i]) & tmpDig[i]);
			}
			extendData = new DEROctetString(andDig);
		}

		// Storing signedData lets this same object call verifyP7Sign straight after signing,
		// without a load.
		signedData = new MOFSignedData(certs, algoDig, algoEnc, sinfo, signature, extendData);

		return Parser.writeDERObj2Bytes(new ContentInfo(PKCSObjectIdentifiers.gm_PKCS7_signedData, signedData));
	}

	private X509Cert[] GetCerts(ASN1Set derSet) throws PKIException {
		if (derSet == null) {
			return null;
		}
		// The cast requires the certificate set to be a DERSet; a set of any other type fails
		// here.
		DERSet set = (DERSet) derSet;
		X509Cert certs[] = new X509Cert[set.size()];
		for (int i = 0; i < set.size(); i++) {
			certs[i] = new X509Cert(X509CertificateStructure.getInstance(set.getObjectAt(i)));
		}
		return certs;
	}

	public P7Param getP7cnt() {
		return p7cnt;
	}
}
