/*
 * Reads a PKCS#12 file in two steps: load keeps the raw bytes, and decrypt opens them with
 * BouncyCastle's PKCS12 KeyStore using the password. decrypt keeps the first key entry's private
 * key and certificate, and gathers chain and certificate entries into certs. The getters return
 * null until decrypt succeeds, and decrypt fails with 8172 if load was not called first. Private
 * keys are converted to JKey according to their algorithm.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * PKCS#12（PFX）文件的读取：先 load 读入数据，再用口令 decrypt，之后取私钥与证书。
 * 由 BouncyCastle 的 PKCS12 KeyStore 完成解码与解密；SM2 私钥交给软算法库转换为 SM2_Private 格式。
 */
public class PKCS12 {

	/**
	 * The name BouncyCastleProvider registers under; provider() looks it up and registers
	 * BouncyCastle when it is absent.
	 */
	protected static final String PROVIDER = "BC";

	private byte[] pfxData;

	private JKey privateKey;

	private X509Cert certificate;

	/** 文件中的全部证书 */
	protected X509Cert[] certs;

	/**
	 * Reads the whole stream into memory and closes it on both success and read failure; the bytes
	 * are not parsed until decrypt.
	 */
	public void load(InputStream in) throws PKIException {
		try {
			byte[] data = Streams.readAll(in);
			in.close();
			this.pfxData = data;
		} catch (IOException e) {
			// A close failure here is swallowed, so the read error is the one reported.
			try { in.close(); } catch (IOException ignored) { }
			throw new PKIException("8171", "Read PFX data failed", e);
		}
	}

	/**
	 * Stores the array reference without parsing; a null here makes decrypt fail with 8172.
	 */
	public void load(byte[] data) {
		this.pfxData = data;
	}

	/**
	 * 用口令解密 PFX，取出私钥项的私钥、证书及全部证书
	 * @throws PKIException 未读入数据、口令错误或没有私钥项
	 */
	public void decrypt(char[] password) throws PKIException {
		if (pfxData == null) {
			throw new PKIException("8172", "PFX data is not loaded");
		}
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("PKCS12", provider());
			ks.load(new ByteArrayInputStream(pfxData), password);
		} catch (Exception e) {
			throw new PKIException("8172", "Decrypt PFX failed, may be a wrong password", e);
		}
		try {
			// Reset so the first key entry found in this call is the one kept, and a file with no
			// key entry reaches the 8172 error below.
			privateKey = null;
			java.util.List<X509Cert> all = new java.util.ArrayList<X509Cert>();
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only the first key entry in alias order is used; later key entries are neither
				// converted nor added to certs, because they fail both branches.
				if (ks.isKeyEntry(alias) && privateKey == null) {
					Key key = ks.getKey(alias, password);
					privateKey = toJKey((PrivateKey) key);
					certificate = new X509Cert(ks.getCertificate(alias).getEncoded());
					Certificate[] chain = ks.getCertificateChain(alias);
					// getCertificateChain returns the chain starting with the key's own
					// certificate, so that certificate also appears in certs; a null chain adds
					// nothing.
					for (int i = 0; chain != null && i < chain.length; i++) {
						all.add(new X509Cert(chain[i].getEncoded()));
					}
				} else if (ks.isCertificateEntry(alias)) {
					all.add(new X509Cert(ks.getCertificate(alias).getEncoded()));
				}
			}
			if (privateKey == null) {
				throw new PKIException("8172", "No private key in PFX");
			}
			certs = all.toArray(new X509Cert[0]);
		} catch (PKIException e) {
			// Rethrown as is so the no-private-key error keeps its message instead of being
			// wrapped by the generic failure below.
			throw e;
		} catch (Exception e) {
			throw new PKIException("8172", "Decrypt PFX failed", e);
		}
	}

	public JKey getPrivateKey() {
		return privateKey;
	}

	public X509Cert getCertificate() {
		return certificate;
	}

	/**
	 * Registers BouncyCastle on first use when no provider named BC exists, then returns whatever
	 * is registered under that name.
	 */
	protected static java.security.Provider provider() {
		if (Security.getProvider(PROVIDER) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return Security.getProvider(PROVIDER);
	}

	// Java private key -> JKey: RSA/EC/DSA as PKCS#8, SM2 through the soft SM2 library.
	private static JKey toJKey(PrivateKey key) throws PKIException {
		// The algorithm OID in the PKCS#8 PrivateKeyInfo picks the JKey type; RSA and DSA are
		// recognised by OID and kept as PKCS#8 bytes.
		byte[] pkcs8 = key.getEncoded();
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(pkcs8);
		if (info.getPrivateKeyAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return new JKey("RSA_Private", pkcs8);
		}
		if (info.getPrivateKeyAlgorithm().getAlgorithm().equals(X9ObjectIdentifiers.id_dsa)) {
			return new JKey("DSA_Private", pkcs8);
		}
		// Keys that are neither RSA nor DSA go through Util.getPrvKey when Parser.getPrivateType
		// reports sm2p256v1; every other key is kept as PKCS#8 under ECDSA_Private.
		if ("sm2p256v1".equals(Parser.getPrivateType(pkcs8))) {
			return Util.getPrvKey(pkcs8);
		}
		return new JKey("ECDSA_Private", pkcs8);
	}
}
