/*
 * Parses a DER-encoded X.509 certificate revocation list by reading tag and length bytes by hand
 * from an in-memory stream, collecting the issuer, thisUpdate, optional nextUpdate, the revoked
 * serial numbers, the signature algorithm and the signature value. While it walks the TBSCertList
 * it rebuilds that structure's bytes in tbsCertData, so the signature can later be checked against
 * them. Every constructor strips PEM and Base64 wrapping and then calls parseCRL, which runs init,
 * readTbsCertList, readSignatureAlgorithm and readSignatureValue in that order over the shared
 * stream ins. The verifying constructors then call verify once, and verify clears tbsCertData, so
 * a second verify throws.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class X509CRLParser {

	/**
	 * Result of readLength: value is the decoded length, byteSize counts every length byte,
	 * lenData holds the bytes after the first in long form, and dataReaded holds all length bytes
	 * as read; for 0x82 0x01 0x2C that is value 300, byteSize 3, lenData {0x01,0x2C}, dataReaded
	 * {0x82,0x01,0x2C}.
	 */
	class Length {
		private int value;
		private int byteSize;
		private byte[] lenData;
		private byte[] dataReaded;

		public Length(int value, int byteSize) {
			this.value = value;
			this.byteSize = byteSize;
		}

		public byte[] getDataReaded() {
			return dataReaded;
		}

		public void setDataReaded(byte[] dataReaded) {
			this.dataReaded = dataReaded;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public int getByteSize() {
			return byteSize;
		}

		public void setByteSize(int byteSize) {
			this.byteSize = byteSize;
		}

		public void setLenData(byte[] lenData) {
			this.lenData = lenData;
		}

		public byte[] getLenData() {
			return lenData;
		}
	}

	/**
	 * BigInteger serial numbers added by readTbsCertList; a serial listed twice is stored once.
	 */
	private Set revokedCerts;
	private String issuer;
	private Date thisUpdate;
	private Date nextUpdate;
	private AlgorithmIdentifier signAlgID;
	private byte[] signData;
	/**
	 * Tag, length bytes and content of the TBSCertList as rebuilt during parsing; verify uses it
	 * and then sets it to null.
	 */
	private byte[] tbsCertData;
	/**
	 * After readSignatureValue this excludes the BIT STRING unused-bits byte.
	 */
	private int signDataLen;
	private int tbsCertDataLen;

	/**
	 * Each read method advances this one stream, so the parse steps must run in order.
	 */
	private InputStream ins;

	/**
	 * Reads the whole input in 4 KB chunks and closes it on success and on failure; an IOException
	 * becomes PKIException 8167.
	 */
	public X509CRLParser(InputStream is) throws PKIException {
		revokedCerts = new HashSet();
		byte[] bIS;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] datas = new byte[4096];
			int len;
			while ((len = is.read(datas)) != -1) {
				bout.write(datas, 0, len);
			}
			bIS = bout.toByteArray();
			is.close();
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException ex) {
			}
			throw new PKIException("8167",
					"Initialization of CRL failed when parsing CRL", e);
		}
		// Base64 decoding is applied only when Parser.isBase64Encode reports the PEM-handled bytes
		// as Base64; parseCRL needs DER bytes.
		bIS = Parser.decodePem(bIS);
		boolean isBase64 = Parser.isBase64Encode(bIS);
		if (isBase64) {
			bIS = Base64.decode(bIS);
		}
		this.ins = new ByteArrayInputStream(bIS);
		parseCRL();
	}

	public X509CRLParser(byte[] derCRL) throws PKIException {
		revokedCerts = new HashSet();
		derCRL = Parser.decodePem(derCRL);
		boolean isBase64 = Parser.isBase64Encode(derCRL);
		if (isBase64) {
			derCRL = Base64.decode(derCRL);
		}
		this.ins = new ByteArrayInputStream(derCRL);
		parseCRL();
	}

	/**
	 * The signature is checked only after a full parse; a false result throws code 6, while an
	 * unknown algorithm throws from verify itself.
	 */
	public X509CRLParser(byte[] derCRL, JKey pubKey, Session session)
			throws PKIException {
		this(derCRL);
		boolean flag = verify(pubKey, session);
		if (!flag) {
			throw new PKIException("6", "verify crl failed...");
		}
	}

	public X509CRLParser(InputStream is, JKey pubKey, Session session)
			throws PKIException {
		this(is);
		boolean flag = verify(pubKey, session);
		if (!flag) {
			throw new PKIException("6", "verify crl failed...");
		}
	}

	public Set getRevokedCerts() {
		return this.revokedCerts;
	}

	public String getIssuer() {
		return issuer;
	}

	public Date getThisUpdate() {
		return this.thisUpdate;
	}

	public Date getNextUpdate() {
		return this.nextUpdate;
	}

	public byte[] getSignature() {
		return this.signData;
	}

	public String getSignatureAlgOID() {
		return this.signAlgID.getObjectId().getId();
	}

	/**
	 * Falls back to the dotted OID when PKIConstant maps no mechanism to the algorithm.
	 */
	public String getSignatureAlgName() {
		Mechanism mech = PKIConstant.getMechanismByDERObjectIdentifier(this.signAlgID);
		if (mech == null) {
			return getSignatureAlgOID();
		}
		return mech.getMechanismType();
	}

	/**
	 * The string is read as base-16, so "0A" and "a" give the same value; non-hex text throws
	 * NumberFormatException.
	 */
	public boolean isRevoke(String certSerialNumber) {
		BigInteger sn = new BigInteger(certSerialNumber, 16);
		return isRevoke(sn);
	}

	/**
	 * Matching uses BigInteger.equals, so only the numeric value counts.
	 */
	public boolean isRevoke(BigInteger certSerialNumber) {
		if (this.revokedCerts == null) {
			return false;
		}
		if (this.revokedCerts.contains(certSerialNumber)) {
			return true;
		}
		return false;
	}

	public boolean isRevoke(X509Cert cert) {
		BigInteger sn = cert.getSerialNumber();
		return isRevoke(sn);
	}

	/**
	 * Looks up the mechanism from the parsed algorithm and hands the rebuilt TBS bytes plus the
	 * signature, without its unused-bits byte, to session.verifySign.
	 */
	private boolean verify(JKey pubKey, Session session) throws PKIException {
		if (tbsCertData == null) {
			throw new PKIException(
					"TBS CRL to byte [] array failed",
					"crl has already verfied, tbsCertData is null.");
		}
		Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(signAlgID);
		if (mechanism == null) {
			throw new PKIException(
					"8150",
					"Unsupported signature algorithm:"
							+ signAlgID.getObjectId().getId());
		}
		boolean f = session
				.verifySign(mechanism, pubKey, tbsCertData, signData);
		// Clearing the buffer makes verification a single use; the null check above then rejects a
		// second call.
		tbsCertData = null;
		return f;
	}

	/**
	 * Any failure in the three read steps surfaces as PKIException 8168.
	 */
	private void parseCRL() throws PKIException {
		init();
		try {
			readTbsCertList();
			readSignatureAlgorithm();
			readSignatureValue();
		} catch (Exception e) {
			throw new PKIException("8168",
					"Failed to get CRL encoding", e);
		}
	}

	/**
	 * Consumes the outer CertificateList SEQUENCE tag and length without checking them, leaving
	 * the stream at the TBSCertList.
	 */
	private void init() throws PKIException {
		try {
			readTag();
			readLength();
		} catch (Exception e) {
			throw new PKIException("8167",
					"Initialization of CRL failed when parsing CRL", e);
		}
	}

	/**
	 * Walks the TBSCertList fields in order: optional version, signature algorithm, issuer,
	 * thisUpdate, optional nextUpdate, optional revoked list, and copies whatever remains
	 * unparsed.
	 */
	private void readTbsCertList() throws Exception {
		int tag = readTag();
		Length tbsCertListLength = readLength();
		int tbsCertListLen = tbsCertListLength.getValue();
		// One tag byte plus the length bytes plus the content; with 0x82 0x01 0x2C this is 1 + 3 +
		// 300 = 304.
		tbsCertDataLen = tbsCertListLength.getByteSize() + 1 + tbsCertListLen;
		tbsCertData = new byte[tbsCertDataLen];
		int tbsReaded = 0;
		tbsCertData[tbsReaded++] = (byte) tag;
		System.arraycopy(tbsCertListLength.getDataReaded(), 0, tbsCertData,
				tbsReaded, tbsCertListLength.getDataReaded().length);
		tbsReaded += tbsCertListLength.getDataReaded().length;

		tag = readTag();
		Length length = readLength();
		// Tag 2 is an INTEGER version; without it the first element is already the signature
		// algorithm, which is copied raw either way.
		if (2 == tag) {
			tbsReaded = SetTbscertData(tag, length, tbsReaded);
			tag = readTag();
			length = readLength();
		}
		tbsReaded = SetTbscertData(tag, length, tbsReaded);

		// The issuer is decoded to build its string, then re-encoded and copied into the TBS
		// buffer.
		tag = readTag();
		length = readLength();
		DERSequence sequence = (DERSequence) readDerData(tag, length);
		X509Name issuerName = new X509Name(sequence);
		this.issuer = issuerName.toString();
		byte[] issuerder = Parser.writeDERObj2Bytes(sequence);
		System.arraycopy(issuerder, 0, tbsCertData, tbsReaded, issuerder.length);
		tbsReaded += issuerder.length;

		tag = readTag();
		length = readLength();
		Time thisUpdateTime = new Time(readDerData(tag, length));
		this.thisUpdate = thisUpdateTime.getDate();
		byte[] thisder = Parser.writeDERObj2Bytes(thisUpdateTime);
		System.arraycopy(thisder, 0, tbsCertData, tbsReaded, thisder.length);
		tbsReaded += thisder.length;
		// Content bytes still unread: written bytes minus the tag byte and the outer length bytes
		// are the content consumed, so with 100 written, 3 length bytes and a 300-byte content,
		// 300 - 96 = 204 remain.
		int leftdata = tbsCertListLen
				- (tbsReaded - 1 - tbsCertListLength.getDataReaded().length);
		if (leftdata == 0)
			return;
		tag = readTag();
		length = readLength();
		// Tag 23 is UTCTime and 24 is GeneralizedTime; both branches store nextUpdate the same
		// way.
		if (23 == tag) {
			Time nextUpdateTime = new Time(readDerData(tag, length));
			nextUpdate = nextUpdateTime.getDate();
			byte[] nextder = Parser.writeDERObj2Bytes(nextUpdateTime);
			System.arraycopy(nextder, 0, tbsCertData, tbsReaded, nextder.length);
			tbsReaded += nextder.length;

			if (tbsReaded >= tbsCertData.length)
				return;
			leftdata = tbsCertListLen
					- (tbsReaded - 1 - tbsCertListLength.getDataReaded().length);
			if (leftdata == 0)
				return;
			tag = readTag();
			length = readLength();
		} else if (24 == tag) {
			Time nextUpdateTime = new Time(readDerData(tag, length));
			nextUpdate = nextUpdateTime.getDate();
			byte[] nextder = Parser.writeDERObj2Bytes(nextUpdateTime);
			System.arraycopy(nextder, 0, tbsCertData, tbsReaded, nextder.length);
			tbsReaded += nextder.length;

			if (tbsReaded >= tbsCertData.length)
				return;
			leftdata = tbsCertListLen
					- (tbsReaded - 1 - tbsCertListLength.getDataReaded().length);
			if (leftdata == 0)
				return;
			tag = readTag();
			length = readLength();
		}

		// Whatever element follows the dates has its tag and length bytes copied before its type
		// is checked.
		tbsCertData[tbsReaded++] = (byte) tag;
		System.arraycopy(length.dataReaded, 0, tbsCertData, tbsReaded,
				length.dataReaded.length);
		tbsReaded += length.byteSize;
		// revoked certificates sequence
		if (48 == tag) {
			// Counts bytes of whole entries consumed inside the revoked list; each entry is a
			// SEQUENCE that starts with the serial INTEGER.
			int revokedCertReaded = 0;
			int index = 0;
			while (revokedCertReaded < length.getValue()) {
				tag = readTag();
				Length entryLength = readLength();
				tbsCertData[tbsReaded++] = (byte) tag;
				System.arraycopy(entryLength.getDataReaded(), 0, tbsCertData,
						tbsReaded, entryLength.getDataReaded().length);
				tbsReaded += entryLength.getDataReaded().length;
				int entryReaded = 0;
				tag = readTag();
				// An entry not starting with an INTEGER ends the loop: the rest of the list is
				// copied raw, its size being list length minus consumed bytes, the entry tag byte,
				// this tag byte and the entry length bytes, for example 100 - 40 - 1 - 1 - 1 = 57.
				if (2 != tag) {
					tbsCertData[tbsReaded++] = (byte) tag;
					byte[] leftData = new byte[length.getValue() - revokedCertReaded - 1 - 1
							- entryLength.getByteSize()];
					readFully(leftData);
					System.arraycopy(leftData, 0, tbsCertData, tbsReaded,
							leftData.length);
					tbsReaded += leftData.length;
					break;
				}
				Length snLength = readLength();
				byte[] snData = new byte[snLength.getValue()];
				readFully(snData);
				tbsCertData[tbsReaded++] = (byte) tag;
				System.arraycopy(snLength.getLenData(), 0, tbsCertData,
						tbsReaded, snLength.getLenData().length);
				tbsReaded += snLength.getLenData().length;
				System.arraycopy(snData, 0, tbsCertData, tbsReaded,
						snData.length);
				tbsReaded += snData.length;
				entryReaded = entryReaded + snLength.getByteSize() + 1
						+ snLength.getValue();
				// The DER INTEGER content is read as big-endian two's complement, the same form
				// X509Cert serial numbers compare against.
				BigInteger sn = new BigInteger(snData);
				revokedCerts.add(sn);
				index++;

				// The revocation date and any entry extensions are copied without being parsed.
				int left = entryLength.getValue() - entryReaded;
				if (left > 0) {
					byte[] leftData = new byte[left];
					readFully(leftData);
					System.arraycopy(leftData, 0, tbsCertData, tbsReaded,
							leftData.length);
					tbsReaded += leftData.length;
				}

				// Advances by tag byte, length bytes and content; an entry 0x30 0x1F adds 1 + 1 +
				// 31 = 33.
				revokedCertReaded = revokedCertReaded + entryLength.getByteSize()
						+ 1 + entryLength.getValue();
			}
		}
		// Copies the trailing content, such as CRL extensions or a non-SEQUENCE element, so the
		// buffer ends up holding the full TBSCertList.
		int left = tbsCertListLen - (tbsReaded - 1 - tbsCertListLength.getDataReaded().length);
		if (left > 0) {
			byte[] leftData = new byte[left];
			readFully(leftData);
			System.arraycopy(leftData, 0, tbsCertData, tbsReaded,
					leftData.length);
			tbsReaded += leftData.length;
		}
	}

	/**
	 * The ParsePosition form of SimpleDateFormat.parse returns null instead of throwing when the
	 * text does not match.
	 */
	private Date getDate(DERUTCTime utcTime) {
		SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmssz");
		return dateF.parse(utcTime.getAdjustedTime(), new ParsePosition(0));
	}

	/**
	 * Rejoins tag, length bytes and content into one DER buffer for decoding; a UTCTime with
	 * length 0x0D gives 1 + 1 + 13 = 15 bytes.
	 */
	private DERObject readDerData(int tag, Length length) throws Exception {
		byte[] temp = new byte[length.getByteSize() + 1 + length.getValue()];
		byte[] tmp = new byte[length.getValue()];
		ins.read(tmp);
		temp[0] = (byte) tag;
		System.arraycopy(length.dataReaded, 0, temp, 1,
				length.dataReaded.length);
		System.arraycopy(tmp, 0, temp, length.getByteSize() + 1, tmp.length);
		DERObject derObject = Parser.writeBytes2DERObj(temp);
		return derObject;
	}

	private void readSignatureAlgorithm() throws Exception {
		int tag = readTag();
		Length length = readLength();
		signAlgID = AlgorithmIdentifier.getInstance(readDerData(tag, length));
	}

	/**
	 * Expects a BIT STRING, tag 3; if another element comes first its content is read past and the
	 * next tag and length are used.
	 */
	private void readSignatureValue() throws Exception {
		int tag = readTag();
		Length length = readLength();
		signDataLen = length.getValue();
		if (3 != tag) {
			byte[] tmp = new byte[signDataLen];
			ins.read(tmp);
			tag = readTag();
			signDataLen = readLength().getValue();
		}
		// An empty BIT STRING has no unused-bits byte, so lengths below 1 are rejected; a length
		// of 257 yields a 256-byte signature.
		if (signDataLen < 1) {
			throw new PKIException("8168",
					"Failed to get CRL encoding:get crl signData");
		}
		byte[] tmp = new byte[signDataLen];
		signData = new byte[signDataLen - 1];
		ins.read(tmp);
		// skip the unused-bits byte of the BIT STRING
		System.arraycopy(tmp, 1, signData, 0, signDataLen - 1);
		signDataLen = signDataLen - 1;
		// Parsing ends here; later calls only use the stored fields.
		ins.close();
	}

	/**
	 * Handles single-byte tags only; end of stream throws EOFException.
	 */
	private int readTag() throws Exception {
		int tag = ins.read();
		if (tag == -1)
			throw new EOFException();
		return tag;
	}

	/**
	 * Short form returns the byte itself, 0x80 returns -1 with no byte arrays, and long form
	 * assembles up to 4 bytes big-endian.
	 */
	private Length readLength() throws IOException {
		int length = ins.read();
		int byteSize = 1;
		if (length < 0) {
			throw new IOException("EOF found when length expected");
		}
		Length ret;
		if (length == 128) {
			return new Length(-1, 1);
		}
		if (length > 127) {
			int size = length & 127;
			if (size > 4) {
				throw new IOException("DER length more than 4 bytes: " + size);
			}

			int tag = length;
			length = 0;
			byte[] lenData = new byte[size];
			for (int i = 0; i < size; i++) {
				int next = ins.read();
				lenData[i] = (byte) next;
				byteSize++;
				if (next < 0) {
					throw new IOException("EOF found reading length");
				}
				length = (length << 8) + next;
			}
			// A 4-byte length with its top bit set overflows int and turns negative, which is
			// caught here.
			if (length < 0) {
				throw new IOException("negative length found");
			}
			ret = new Length(length, byteSize);
			ret.setLenData(lenData);
			byte[] dataReaded = new byte[byteSize];
			dataReaded[0] = (byte) tag;
			System
					.arraycopy(lenData, 0, dataReaded, 1, lenData.length);
			ret.setDataReaded(dataReaded);
		} else {
			ret = new Length(length, byteSize);
			byte[] lenData = { (byte) length };
			byte[] lenData1 = new byte[1];
			lenData1[0] = (byte) length;
			ret.setLenData(lenData);
			ret.setDataReaded(lenData);
		}
		// On a ByteArrayInputStream available() is the exact count left, so a length longer than
		// the input is refused before any content is read.
		if (ret.getValue() > ins.available()) {
			throw new IOException("length exceeds remaining data");
		}
		return ret;
	}

	/**
	 * Loops because a single read may return fewer bytes than requested.
	 */
	private void readFully(byte[] bytes) throws IOException {
		int left = bytes.length;
		if (left == 0) {
			return;
		}
		while (left > 0) {
			int l = ins.read(bytes, bytes.length - left, left);

			if (l < 0)
				throw new EOFException("unexpected end of stream");
			left -= l;
		}
	}

	private void skip(int length) throws Exception {
		ins.skip(length);
	}

	/**
	 * Writes tag, lenData bytes and the element content into tbsCertData at index and returns the
	 * next free index.
	 */
	private int SetTbscertData(int tag, Length lens, int index)
			throws Exception {
		tbsCertData[index++] = (byte) tag;
		byte[] data = new byte[lens.getValue()];
		System.arraycopy(lens.getLenData(), 0, tbsCertData, index, lens
				.getLenData().length);
		index += lens.getLenData().length;
		// The copy uses the count read actually returned rather than the declared length.
		int tmplen = ins.read(data);
		System.arraycopy(data, 0, tbsCertData, index, tmplen);
		index += tmplen;
		return index;
	}

	/**
	 * Manual test: parses a CRL file, prints its fields, checks one serial, then verifies the CRL
	 * with a certificate's public key.
	 */
	public static void main(String[] args) {
		try {
			FileInputStream fin = new FileInputStream(
					"D:\\work\\workspaces\\jit-pkitool-2.3.0.49-beta1-2016-12-23 15-28-40\\crl\\混合类型注销列表.crl");
			X509CRLParser crl = new X509CRLParser(fin);
			System.out.println("read crl success...");
			JCrypto jcrypto = JCrypto.getInstance();
			// The crypto library must be initialized before openSession can supply the session
			// used by verify.
			jcrypto.initialize("JSOFT_LIB", null);

			Session session = jcrypto.openSession("JSOFT_LIB", "PKITOOL");
			Iterator it = crl.getRevokedCerts().iterator();
			crl.getNextUpdate();
			int i = 0;
			while (it.hasNext()) {
				BigInteger sn = (BigInteger) it.next();
				System.out.println("crl sn " + i++ + ":" + sn.toString(16));
			}
			System.out.println("crl Issuer:" + crl.getIssuer());
			System.out.println("crl SignatureAlgName:"
					+ crl.getSignatureAlgName());
			System.out.println("crl SignatureAlgOID:" + crl.getSignatureAlgOID());
			if (crl.getNextUpdate() != null) {
				System.out.println("crl NextUpdate:"
						+ crl.getNextUpdate().toGMTString());
			}
			System.out
					.println("crl ThisUpdate:" + crl.getThisUpdate().toGMTString());
			boolean isRevoke = crl.isRevoke("236ebed8ebb7d2ce");
			if (isRevoke) {
				System.out.println("sn 236ebed8ebb7d2ce"
						+ "is revoked...");
			} else {
				System.out.println("sn 236ebed8ebb7d2ce"
						+ "is not revoked...");
			}
			X509Cert cert = new X509Cert(new FileInputStream(
					"D:\\work\\workspaces\\jit-pkitool-2.3.0.49-beta1-2016-12-23 15-28-40\\crl\\crlroot.cer"));
			// main belongs to the class, so it can call the private verify directly; this is the
			// first verify on this instance, so tbsCertData is still set.
			boolean verify = crl.verify(cert.getPublicKey(), session);
			if (verify) {
				System.out.println("to verify crl success...");
			} else {
				System.out.println("to verify crl failed...");
			}
			System.out.println("X509CRLParser test is over...");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("to test error..." + e.getMessage());
		}
	}

}
