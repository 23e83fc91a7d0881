/*
 * Converts between X.509 certificate chains and PKCS#7 certs-only bundles. Parsing runs from a
 * file path or raw bytes in PEM, Base64 or DER form down to DER. It then builds a ContentInfo and
 * turns the certificate set of its SignedData into X509Cert objects. Generation runs the other
 * way: generateP7b wraps the certificates in a SignedData with no signers, and the file, DER and
 * Base64 methods all serialize that same structure. The class keeps no state between calls.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509CertificateStructure;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class P7B {
	/**
	 * 解析p7b证书链
	 * 
	 * @param ci p7b证书链PKCS7结构
	 * @return 证书链，X509Cert数组
	 * @throws PKIException
	 */
	public X509Cert[] parseP7b(ContentInfo ci) throws PKIException {
		X509Cert[] certs = null;
		// Only a signedData content type carries a certificate set; any other type is rejected
		// before the content is cast.
		if (!ci.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
			throw new PKIException("8172",
					"parsing P7B certificate chain structure failed Certificate chain type does not match "
							+ ci.getContentType().getId());
		}
		SignedData signedData = SignedData.getInstance(ci.getContent());
		ASN1Set certSet = signedData.getCertificates();
		// The returned array follows the set's enumeration order; no chain order between issuer
		// and subject is checked here.
		Enumeration enumeration = certSet.getObjects();
		Vector v = new Vector();
		while (enumeration.hasMoreElements()) {
			X509CertificateStructure certStruc = X509CertificateStructure
					.getInstance(enumeration.nextElement());
			X509Cert cert = new X509Cert(certStruc);
			v.add(cert);
		}
		certs = new X509Cert[v.size()];
		v.toArray(certs);
		return certs;
	}

	/**
	 * 解析p7b证书链
	 * 
	 * @param p7bFilePath p7b证书链文件，可为b64编码或der编码
	 * @return 证书链，X509Cert数组
	 * @throws PKIException
	 */
	public X509Cert[] parseP7b(String p7bFilePath) throws PKIException {
		byte[] data = null;
		try {
			// The whole file is read into one buffer sized by available() and handed to the byte[]
			// overload, which detects the format; I/O failures are rewrapped with code 8172.
			InputStream ins = new FileInputStream(p7bFilePath);
			data = new byte[ins.available()];
			ins.read(data);
			ins.close();
		} catch (Exception ex) {
			throw new PKIException("8172",
					"parsing P7B certificate chain structure failed", ex);
		}
		return parseP7b(data);
	}

	/**
	 * 解析p7b证书链
	 * 
	 * @param ins p7b证书链输入流，数据可为b64编码或der编码
	 * @return 证书链，X509Cert数组
	 * @throws PKIException
	 */
	private X509Cert[] parseP7b(InputStream ins) throws PKIException {
		byte[] data = null;
		try {
			// Parse errors from the byte[] overload are also caught here and rewrapped, so callers
			// see a single exception code for both I/O and parsing.
			data = new byte[ins.available()];
			ins.read(data);
			ins.close();
			return parseP7b(data);
		} catch (Exception ex) {
			throw new PKIException("8172",
					"parsing P7B certificate chain structure failed", ex);
		}

	}

	/**
	 * 解析p7b证书链
	 * 
	 * @param p7bData p7b证书链数据，可为b64编码或der编码
	 * @return 证书链，X509Cert数组
	 * @throws PKIException
	 */
	public X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
		// PEM armor is stripped first and Base64 text is then decoded, so each of the three
		// accepted encodings reaches the tag check below as DER.
		byte[] data = Parser.decodePem(p7bData);
		// 检查p7b数据编码，将b64转换成der
		boolean isB64 = Parser.isBase64Encode(data);
		if (isB64) {
			data = Base64.decode(data);
		}
		// A DER ContentInfo starts with the SEQUENCE tag 0x30; input still in text form, or any
		// other structure, stops here with code 8172.
		if (data[0] != 0x30) {
			throw new PKIException("8172",
					"parsing P7B certificate chain structure failed",
					new Exception("The P7B certification chain content error."));
		}
		try {
			// The cast assumes the top-level object is a sequence; a cast or parse failure inside
			// this block is reported as code 8172 with the cause attached.
			ASN1Sequence signedData = (ASN1Sequence) Parser
					.writeBytes2DERObj(data);
			ContentInfo ci = ContentInfo.getInstance(signedData);
			return parseP7b(ci);
		} catch (Exception ex) {
			throw new PKIException("8172",
					"parsing P7B certificate chain structure failed", ex);
		}
	}

	/**
	 * 根据X509Cert证书构建p7b证书链
	 * 
	 * @param cert证书列表
	 * @return P7b证书链
	 */
	public ContentInfo generateP7b(X509Cert[] cert) {
		// 填充ContentInfo
		ASN1EncodableVector v = new ASN1EncodableVector();
		// An empty array still yields a structure, with an empty certificate set.
		for (int i = 0; i < cert.length; i++) {
			X509CertificateStructure certStruc = cert[i].getCertStructure();
			v.add(certStruc);
		}
		DERSet certSet = new DERSet(v);// 填充certificate
		DERSet algs = new DERSet();
		DERSet signerInfos = new DERSet();
		// The encapsulated content is of type data with no content. With version 1, an empty
		// digest-algorithm set, no CRLs and no signerInfos, this forms the certs-only SignedData
		// used for certificate bundles.
		ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.data, null);
		SignedData signedData = new SignedData(new DERInteger(1), algs, ci,
				certSet, null, signerInfos);
		return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
	}

	/**
	 * 根据X509Cert证书构建p7b证书链，并保存到文件
	 * 
	 * @param cert证书链
	 * @param filePath 保存文件路径
	 * @throws PKIException
	 */
	public void generateP7bFile(X509Cert[] cert, String filePath)
			throws PKIException {
		ContentInfo ci = generateP7b(cert);
		try {
			// The DER encoding is written straight to the file; failures such as an unwritable
			// path are reported with code 8171, not the 8172 used when parsing.
			FileOutputStream fos = new FileOutputStream(filePath);
			DEROutputStream dos = new DEROutputStream(fos);
			dos.writeObject(ci.getDERObject());
			dos.close();
			fos.close();
		} catch (Exception ex) {
			throw new PKIException("8171",
					"Failed to generate P7B certificate chain structure", ex);
		}
	}

	/**
	 * 根据X509Cert证书构建p7b证书链der编码数据
	 * 
	 * @param cert证书链
	 * @return 证书链der编码数据
	 * @throws PKIException
	 */
	public byte[] generateP7bData_DER(X509Cert[] cert) throws PKIException {
		byte[] data = null;
		ContentInfo ci = generateP7b(cert);
		data = Parser.writeDERObj2Bytes(ci.getDERObject());
		return data;
	}

	/**
	 * 根据X509Cert证书构建p7b证书链b64编码数据
	 * 
	 * @param cert证书链
	 * @return 证书链b64编码数据
	 * @throws PKIException
	 */
	public byte[] generateP7bData_B64(X509Cert[] cert) throws PKIException {
		byte[] data = null;
		byte[] derdata = generateP7bData_DER(cert);
		// Base64 is applied to the DER bytes with no PEM header lines added.
		data = Base64.encode(derdata);
		return data;
	}
}
