/*
 * Extends the shared PKCS#12 reader with reading from a file, access to the parsed certificates,
 * and PFX creation. Creation builds an in-memory PKCS12 KeyStore from the inherited provider(). It
 * stores one key entry, aliased by the certificate's serial number and protected by the given
 * password, then serialises the store with that same password. generatePfxFile writes the
 * resulting bytes to a path.
 */
package cn.com.talvevo.android.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Android 端的 PKCS#12（PFX）：在读取（{@link cn.com.talvevo.ida.util.pki.pkcs.PKCS12}）之外，
 * 可从文件读入、取出全部证书，并由私钥与证书生成 PFX 数据或文件。
 */
public class PKCS12 extends cn.com.talvevo.ida.util.pki.pkcs.PKCS12 {

	/**
	 * 从文件读入 PFX
	 */
	public void load(String path) throws PKIException {
		try {
			load(new FileInputStream(path));
		} catch (IOException e) {
			throw new PKIException("8171", "Read PFX file failed: " + path, e);
		}
	}

	/**
	 * @return 文件中的全部证书（decrypt 之后）
	 */
	public X509Cert[] getCerts() {
		// Returns the inherited certs field itself, so the caller shares the array the parent
		// holds.
		return certs;
	}

	/**
	 * 由私钥与证书生成 PFX 数据
	 * @param prvKey 私钥
	 * @param cert 证书
	 * @param password 保护口令
	 * @return PFX 的 DER 编码
	 */
	public byte[] generatePfxData(JKey prvKey, X509Cert cert, char[] password) throws PKIException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", provider());
			Certificate javaCert = cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
			KeyStore ks = KeyStore.getInstance("PKCS12", provider());
			// A KeyStore must be loaded before entries can be set; a null stream and a null
			// password create an empty store.
			ks.load(null, null);
			ks.setKeyEntry(cert.getStringSerialNumber(), Parser.convertPrivateKey(prvKey), password,
					new Certificate[] {javaCert});
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ks.store(bos, password);
			return bos.toByteArray();
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("8173", "Generate PFX failed", e);
		}
	}

	/**
	 * 由私钥与证书生成 PFX 文件
	 */
	public void generatePfxFile(JKey prvKey, X509Cert cert, char[] password, String path) throws PKIException {
		byte[] data = generatePfxData(prvKey, cert, password);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			throw new PKIException("8173", "Write PFX file failed: " + path, e);
		}
	}
}
