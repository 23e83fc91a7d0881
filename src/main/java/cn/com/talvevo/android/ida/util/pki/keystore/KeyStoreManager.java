/*
 * Keeps a user's private keys and certificates in a Java KeyStore file, or for SM2 in separate key
 * and certificate files. A request starts in the genP10Request methods, which make a key pair
 * through a JCrypto session and return a Base64 PKCS#10 request. The pending software key is
 * parked in the KeyStore beside a placeholder certificate, or for SM2 is RC4-encrypted into
 * softSM2Prikey. Later calls find that key by an alias hashed from the issued certificate's public
 * key, prove the pair matches by signing test bytes, unwrap enveloped encryption keys and rewrite
 * the store. Injected file and stream fields override path-based I/O.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.NewKeystoreUtil;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.GenKeyAttribute;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KeyStore管理类
 */
public class KeyStoreManager extends StorageManager {
    public final static String TRUST_CERT_ID = "trustcertid";
    // 根证
    public final static String tmpCertStr = "MIIC5DCCAk2gAwIBAgIQa6gl/TivVSqXP8dPnZucXDANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRcwFQYDVQQLEw53d3cuaml0LmNvbS5jbjEPMA0GA1UEAxMGSklUIENBMB4XDTA1MDgxOTA4MTgxOFoXDTI1MDgxNDA4MTgxOFowRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApoZCiaMfa8RFFVKZrUP+9QWHNk8c/clRiJIKl2WrUYYnUrL4KVYt7rA8NJdUAA63OM6w4Bd6uVuudGz949p3AkjiY0tOQNMsdsQfZoCdCykvsOazzboY2zTSAzwFZUt33+4nCCsxrxLbqvVSVwuN2x9+VKa327u8+hbYXOq+/JkCAwEAAaOB1DCB0TAfBgNVHSMEGDAWgBTPVrW0/9er9lukYtIum4uhHyzQBzAMBgNVHRMEBTADAQH/MHQGA1UdHwRtMGswQKA+oDykOjA4MQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQwwCgYDVQQLEwNDUkwxDTALBgNVBAMTBENSTDEwJ6AloCOGIWh0dHA6Ly9qaXRjcmwuaml0LmNvbS5jbi9jcmwxLmNybDALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFM9WtbT/16v2W6Ri0i6bi6EfLNAHMA0GCSqGSIb3DQEBBQUAA4GBAH3FBD56Hebdyp1dh85vOmbxF/AVckS5aXUSkGlKzXJDOIGtr3mPb0r4m6NSJowDwrYpT+RcezFDacg9o+uLuU/q/9LaI4qmFVP1xISx+LG0liUDNoiySMa4TbV45RpkNOxUasLmhlx6oWXRMxTKuiv357yf0M6zGCuiseqNv6P3";
    /**
     * KeyStore type for the fresh store that genP10Request builds; openKeyStore takes its store
     * object from NewKeystoreUtil.getKs() instead, so setStoreType affects only that creation
     * path.
     */
    private String sType = "JKS";
    /**
     * When true, key entries are written and read with privateKeyPassWord instead of the keystore
     * password, and getKeyEntry and getKeyEntryList leave the key null. Only
     * UserPrivateKeyPassWord sets it, and nothing shown sets it back to false.
     */
    private boolean isUserPriKeyPW = false;
    /**
     * Serves three roles: the entry password when isUserPriKeyPW is set, the RC4 key bytes that
     * protect SM2 keys in softSM2Prikey, and the password passed to SMFileTool for SM2 files.
     * Changing it between generating an SM2 request and installing its certificate makes the
     * stored key decrypt to different bytes.
     */
    private String privateKeyPassWord = "";
    /**
     * If set, every keystore save writes to this stream instead of opening a file. Several save
     * paths close it after storing, so one injected stream covers a single save of that kind.
     */
    private FileOutputStream privateFfous = null;
    /**
     * If set, openKeyStore reads from this stream instead of opening keyStorePath, but only when
     * the target file exists.
     */
    private FileInputStream privateFin = null;
    /**
     * If set, replaces keyStorePath for the existence check and directory creation in openKeyStore
     * and the request and delete methods, and it is the output file in genP10Request,
     * genP10Request4Update and delAlias.
     */
    private File privateFile = null;
    /**
     * Maps an alias (Base64 SHA-1 of an SM2 public key) to the Base64 of that private key
     * RC4-encrypted under privateKeyPassWord. It lives only in this instance, so the SM2 request
     * and the later certificate install must use the same KeyStoreManager.
     */
    private Map<String, String> softSM2Prikey = new HashMap<String, String>();

    public void setPrivateFileOutputStream(FileOutputStream data) {
        this.privateFfous = data;
    }

    public void setPrivateFileInputStream(FileInputStream data) {
        this.privateFin = data;
    }

    public void setPrivateFile(File data) {
        this.privateFile = data;
    }

    public void setPrivateKeyPassWord(String privateKeyPassWord) {
        this.privateKeyPassWord = privateKeyPassWord;
    }

    /**
     * Resets to the empty string; SM2 keys already in softSM2Prikey were encrypted under the old
     * value and will not decrypt back to the original key under the new one.
     */
    public void ClearPrivateKeyPassWord() {
        this.privateKeyPassWord = "";
    }

    /**
     * One-way switch that makes all later key-entry reads and writes use privateKeyPassWord.
     */
    public void UserPrivateKeyPassWord() {
        isUserPriKeyPW = true;
    }

    /**
     * 生产P10请求, 申请成功后颁发证书，
     * 如果证书类型是签名证书，请调用setKeyCertWithSoftLib方法将颁发的证书写入到KeyStore
     * 如果证书类型是加密证书，需要调用saveEnvCertToKeyStore方法把信封私钥存入KeyStore
     *
     * @param deviceType       String     设备类型
     * @param hardKeyId        int        硬设备密钥对存储编号,如果不是硬设备，则这个域随便填写
     * @param keyStorePath     String     在用户私有目录创建一个文件,用户保存密钥对和证书信任链的文件
     * @param keyStorePassword String     文件的保护密码
     * @param subject          String     主题
     * @param keyType          String     密钥类型RSA or DSA or ECC(ECDSA)or SM2
     * @param keySize          int        密钥长度
     *
     * @return String p10
     * @throws Exception
     */
    private String genP10Request(String deviceType, int hardKeyId,
                                 String keyStorePath, String keyStorePassword, String subject,
                                 String keyType, int keySize) throws Exception {
        // openSession initializes JCrypto for deviceType before opening the session, so key
        // generation and request signing below run on that device.
        Session session = this.openSession(deviceType);

        Mechanism genKeyM;
        String signAlg;
        // Case-insensitive selection of generator and request signature. Any value other than RSA,
        // DSA or SM2 falls through to ECDSA; for example "ECC" gives Mechanism ECDSA and
        // SHA1withECDSA.
        if (keyType.equalsIgnoreCase("RSA")) {
            genKeyM = new Mechanism("RSA");
            signAlg = "SHA1withRSAEncryption";
        } else if (keyType.equalsIgnoreCase("DSA")) {
            genKeyM = new Mechanism("DSA");
            signAlg = "SHA1withDSA";
        } else if (keyType.equalsIgnoreCase("SM2")) {
            genKeyM = new Mechanism("SM2");
            signAlg = "SM3withSM2Encryption";
        } else {
            genKeyM = new Mechanism("ECDSA");
            signAlg = "SHA1withECDSA";
        }

        // Runs after the session is open. For a hardware deviceType the library is then
        // initialized for both the device and the software library, while the key pair and request
        // still come from the session opened above.
        JCrypto.getInstance().initialize("JSOFT_LIB", null); // 默认利用JSOFT生成csr
        // On the hardware device the pair is generated into slot hardKeyId and marked
        // non-exportable, so no private key material reaches this process.
        if (deviceType.equalsIgnoreCase("JSJY05B_LIB")) {
            GenKeyAttribute attr = new GenKeyAttribute();
            attr.setKeyNum(hardKeyId);
            attr.setIsExport(false);
            genKeyM.setParam(attr);
        }
        JKeyPair keyPair = session.generateKeyPair(genKeyM, keySize);
        JKey pubKey = keyPair.getPublicKey();
        JKey prvKey = keyPair.getPrivateKey();

        // The request carries the new public key and is signed with the new private key; the
        // generator returns it already Base64-encoded.
        PKCS10 p10Gen = new PKCS10(session);
        byte[] p10Request = p10Gen.generateCertificationRequestData_B64(
                signAlg, subject, pubKey, null, prvKey);

        // Non-SM2 keys go into a brand-new store. Loading with null starts empty, so entries
        // already in an existing file at this path are lost when it is written back.
        if (!keyType.equalsIgnoreCase("SM2")) {

            File file;
            if (privateFile == null) {
                file = new File(keyStorePath);
            } else {
                file = privateFile;
            }
            // 判断目录是否存在
            if (!file.exists() && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            KeyStore keyStore = KeyStore.getInstance(sType);
            // load(null, null) initializes an empty KeyStore of type sType.
            keyStore.load(null, null);

            CertificateFactory certFac = CertificateFactory.getInstance("X.509");
            // A key entry needs a certificate chain before the real certificate is issued, so the
            // embedded placeholder certificate is parsed and used as a one-element chain.
            byte[] tmpCertData = Base64.decode(tmpCertStr.getBytes());
            Certificate tmpCert = certFac.generateCertificate(new ByteArrayInputStream(tmpCertData));

            // Software keys are stored as a key entry. On the hardware path the private key stays
            // on the device and only the placeholder certificate is stored, as a trusted entry
            // keyed by the lower-cased subject.
            if (deviceType.equalsIgnoreCase("JSOFT_LIB")) {
                Key key = Parser.convertPrivateKey(prvKey);
                // Alias is Base64(SHA-1(public key bytes)). setKeyCertWithSoftLib later derives
                // the same alias from the issued certificate's public key and uses it to find this
                // entry again.
                String alias = getAlias(pubKey);

                keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                        new Certificate[]
                                {tmpCert});
            } else {
                // 硬设备把临时证书存入KeyStore信任区
                keyStore.setCertificateEntry(subject.toLowerCase(), tmpCert);
            }
            // An injected stream takes precedence over opening the file.
            FileOutputStream fous;
            if (privateFfous == null) {
                fous = new FileOutputStream(file);
            } else {
                fous = privateFfous;
            }
            // The store itself is always saved with keyStorePassword; only the key entry password
            // can differ.
            keyStore.store(fous, keyStorePassword.toCharArray());
            fous.flush();
            fous.close();
        } else {
            // SM2 branch writes nothing to disk. The raw private key is RC4-encrypted with
            // privateKeyPassWord as key bytes, Base64-encoded and kept in softSM2Prikey under the
            // public-key alias until a later SM2 install call reads it.
            String alias = getAlias(pubKey);
            JKey encKey = new JKey("RC4", this.privateKeyPassWord.getBytes());
            byte[] encData = session.encrypt(new Mechanism("RC4"),
                    encKey, prvKey.getKey());
            String base64encData = new String(Base64.encode(encData));
            this.softSM2Prikey.put(alias, base64encData);
        }

        // Returns the Base64 request as text in the platform default charset.
        return new String(p10Request);
    }

    /**
     * 使用Jsoft-Lib设备生产P10请求, 软证书申请，申请成功后颁发证书，
     * 如果证书类型是签名证书，请调用setKeyCertWithSoftLib方法将颁发的证书写入到KeyStore
     * 如果证书类型是加密证书，需要调用saveEnvCertToKeyStore方法把信封私钥存入KeyStore
     *
     * @param keyStorePath     String     在用户私有目录创建一个文件,用户保存密钥对和证书信任链
     * @param keyStorePassword String     文件的保护密码
     * @param subject          String     主题
     * @param keyType          String     密钥类型RSA or DSA or ECC(ECDSA) or SM2
     * @param keySize          int        密钥长度
     *
     * @return String p10
     * @throws Exception
     */
    public String genP10RequestWithSoftLib(String keyStorePath,
                                           String keyStorePassword, String subject, String keyType,
                                           int keySize) throws Exception {

        // Software variant; the key slot argument 0 is ignored because only the hardware path
        // reads hardKeyId.
        return this.genP10Request("JSOFT_LIB", 0, keyStorePath, keyStorePassword,
                subject, keyType, keySize);
    }

    /**
     * 使用JSJY05B设备生产P10请求, 硬件证书申请，申请成功后颁发证书，如果证书类型是签名证书，
     * 请调用setKeyCertWithHardLib方法将颁发的证书写入到硬件设备，同时将证书存入KeyStore
     * 如果证书类型是加密证书，需要调用saveEnvCertToKeyStore方法把信封私钥存入KeyStore
     *
     * @param hardKeyId        int        设备支持密钥对存储编号
     * @param keyStorePath     String     在用户私有目录创建一个文件,用户保存密钥对和证书信任链
     * @param keyStorePassword String     文件的保护密码
     * @param subject          String     主题
     * @param keyType          String     密钥类型RSA or DSA or ECC(ECDSA)
     * @param keySize          int        密钥长度
     *
     * @return String p10
     * @throws Exception
     */
    public String genP10RequestWithHardLib(int hardKeyId,
                                           String keyStorePath, String keyStorePassword, String subject,
                                           String keyType, int keySize) throws Exception {
        // Hardware variant; the certificate later goes through setKeyCertWithHardLib for the same
        // hardKeyId.
        return this.genP10Request("JSJY05B_LIB", hardKeyId, keyStorePath,
                keyStorePassword, subject, keyType, keySize);
    }

    /**
     * 使用JSJY05B更新生产P10请求, 硬件证书申请，申请成功后颁发证书，如果证书类型是签名证书，
     * 请调用setKeyCertWithHardLib方法将颁发的证书写入到硬件设备，同时将证书存入KeyStore
     * 如果证书类型是加密证书，需要调用saveEnvCertToKeyStore方法把信封私钥存入KeyStore
     *
     * @param hardKeyId        int        设备支持密钥对存储编号
     * @param keyStorePath     String     在用户私有目录创建一个文件,用户保存密钥对和证书信任链
     * @param keyStorePassword String     文件的保护密码
     * @param subject          String     主题
     * @param keyType          String     密钥类型RSA or DSA or ECC(ECDSA)
     * @param keySize          int        密钥长度
     *
     * @return String p10
     * @throws Exception
     */
    public String genP10Request4UpdateWithHardLib(int hardKeyId,
                                                  String keyStorePath, String keyStorePassword, String subject,
                                                  String keyType, int keySize) throws Exception {
        // genP10Request4Update takes the subject as its last argument (dn), not in the position
        // genP10Request uses.
        return this.genP10Request4Update("JSJY05B_LIB", hardKeyId, keyStorePath,
                keyStorePassword, keyType, keySize, subject);
    }

    /**
     * 使用JSOFT更新生产P10请求, 申请成功后颁发证书，如果证书类型是签名证书，
     * 请调用addKeyCertWithPfx方法将p12文件写入到keyStore中
     * 如果证书类型是加密证书，需要调用saveEnvCertToKeyStore方法把信封私钥存入KeyStore
     *
     * @param keyStorePath     String     在用户私有目录创建一个文件,用户保存密钥对和证书信任链
     * @param keyStorePassword String     文件的保护密码
     * @param subject          String     主题
     * @param keyType          String     密钥类型RSA or DSA or ECC(ECDSA) or SM2
     * @param keySize          int        密钥长度
     *
     * @return String p10
     * @throws Exception
     */
    public String genP10Request4UpdateWithSoftLib(String keyStorePath,
                                                  String keyStorePassword, String subject, String keyType, int keySize)
            throws Exception {
        // Software variant of the update request; hardKeyId 0 is not read on this path.
        return this.genP10Request4Update("JSOFT_LIB", 0, keyStorePath,
                keyStorePassword, keyType, keySize, subject);
    }

    /**
     * @param keyStorePath
     * @param keyStorePassword
     * @param alias
     * @param padding          加密证书的后缀名
     *
     * @throws Exception
     */
    public boolean delAlias(String keyStorePath, String keyStorePassword, String alias, String padding) throws Exception {
        // privateFile, if injected, replaces keyStorePath for both the check and the output file.
        File file;
        if (privateFile == null) {
            file = new File(keyStorePath);
        } else {
            file = privateFile;
        }
        // Only the parent directory is checked. A missing file in an existing directory passes and
        // is opened as an empty store.
        if (!file.getParentFile().exists()) {
            throw new Exception("keyStore file ["
                    + keyStorePath
                    + "] doesn't exists. please select a correct keyStore file to execute update.");
        }
        // The named entry is removed whether it is a key entry or a trusted certificate entry.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        keyStore.deleteEntry(alias);
        MLog.e("jitdev", "alias:" + alias + " ,del success");

        // Companion encryption entry follows the naming used when dual certificates are stored,
        // alias + padding; for example alias "Q1w=" with padding "_enc" removes "Q1w=_enc". It is
        // removed only if present.
        String encCertAlias = alias + padding;
        if (keyStore.containsAlias(encCertAlias)) {
            keyStore.deleteEntry(encCertAlias);
            MLog.e("jitdev", "encCertAlias:" + encCertAlias + ",del success");
        }
        MLog.e("jitdev", "delAlias");
        // The updated store is written through NewKeystoreUtil.store. The method returns true
        // whenever no exception was thrown.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(file);
        } else {
            fous = privateFfous;
        }
        NewKeystoreUtil.store(keyStore, fous, keyStorePassword.toCharArray());
        MLog.e("jitdev", file.getAbsolutePath() + ",store success." + alias);
        return true;
    }

    /**
     * 更新P10
     *
     * @param deviceType
     * @param hardKeyId
     * @param keyStorePath
     * @param keyStorePassword
     * @param keyType
     * @param keySize
     * @param dn
     *
     * @return
     *
     * @throws Exception
     */
    private String genP10Request4Update(String deviceType, int hardKeyId,
                                        String keyStorePath, String keyStorePassword, String keyType,
                                        int keySize, String dn) throws Exception {
        // Same pair generation as genP10Request, but the key is merged into the existing store
        // instead of a fresh one.
        Session session = this.openSession(deviceType);
        Mechanism genKeyM;
        String signAlg;
        // Same case-insensitive mapping as genP10Request; unrecognized types become ECDSA with
        // SHA1withECDSA.
        if (keyType.equalsIgnoreCase("RSA")) {
            genKeyM = new Mechanism("RSA");
            signAlg = "SHA1withRSAEncryption";
        } else if (keyType.equalsIgnoreCase("DSA")) {
            genKeyM = new Mechanism("DSA");
            signAlg = "SHA1withDSA";
        } else if (keyType.equalsIgnoreCase("SM2")) {
            genKeyM = new Mechanism("SM2");
            signAlg = "SM3withSM2Encryption";
        } else {
            genKeyM = new Mechanism("ECDSA");
            signAlg = "SHA1withECDSA";
        }
        // Hardware keys are generated non-exportable into slot hardKeyId.
        if (deviceType.equalsIgnoreCase("JSJY05B_LIB")) {
            GenKeyAttribute attr = new GenKeyAttribute();
            attr.setKeyNum(hardKeyId);
            attr.setIsExport(false);
            genKeyM.setParam(attr);
        }
        JKeyPair keyPair = session.generateKeyPair(genKeyM, keySize);
        JKey pubKey = keyPair.getPublicKey();
        JKey prvKey = keyPair.getPrivateKey();

        PKCS10 p10Gen = new PKCS10(session);

        byte[] p10Request = p10Gen.generateCertificationRequestData_B64(
                signAlg, dn, pubKey, null, prvKey);


        File file;
        if (privateFile == null) {
            file = new File(keyStorePath);
        } else {
            file = privateFile;
        }
        // The update requires the keystore directory to exist already; unlike openKeyStore, this
        // path creates no directories.
        if (!file.getParentFile().exists()) {
            throw new Exception("keyStore file ["
                    + keyStorePath
                    + "] doesn't exists. please select a correct keyStore file to execute update.");
        }
        // Loads the existing store so other entries, such as trusted certificates and the previous
        // key, survive the rewrite.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        // Only the software device stores a new key entry; on the hardware path the store is
        // loaded and written back unchanged.
        if (deviceType.equalsIgnoreCase("JSOFT_LIB")) {
            Key key = Parser.convertPrivateKey(prvKey);

            CertificateFactory certFac = CertificateFactory.getInstance("X.509");
            byte[] tmpCertData = Base64.decode(tmpCertStr.getBytes());
            Certificate tmpCert = certFac.generateCertificate(new ByteArrayInputStream(tmpCertData));
            new X509Cert(tmpCertData);
            // Alias is the public-key hash of the new pair, so it differs from the alias of the
            // key being replaced.
            String alias = this.getAlias(pubKey);

            // An existing key entry under the same alias is dropped before insertion. Any other
            // entry type under that alias is replaced by setKeyEntry itself.
            Enumeration<String> emuAlias = keyStore.aliases();
            while (emuAlias.hasMoreElements()) {
                String aliasold = emuAlias.nextElement();
                if (keyStore.isKeyEntry(aliasold)) {
                    if (aliasold.equals(alias)) {
                        keyStore.deleteEntry(alias);
                    }
                }

            }
            // New key entry with the placeholder chain; the issued certificate later replaces the
            // chain under the same alias.
            keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                    ? privateKeyPassWord.toCharArray()
                    : keyStorePassword.toCharArray(),
                    new Certificate[]{tmpCert});

        }
        // The whole store, including the new entry, is written back with keyStorePassword.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(file);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();
        return new String(p10Request);

    }

    /**
     * 把pfx的私钥和证书写入KeyStore
     *
     * @param keyStorePath     String        在用户私有目录创建一个文件,用户保存密钥对和证书信任链的文件
     * @param keyStorePassword String        如果文件不存在,这个文件的新密码.如果文件存在,文件打开的密码
     * @param prvKey           JKey          私钥
     * @param certs            X509Cert[]    公钥证书
     *
     * @throws Exception
     */
    public KeyEntry addKeyCertWithPfx(String keyStorePath,
                                      String keyStorePassword, JKey prvKey, X509Cert[] certs)
            throws Exception {
        // Splits the PKCS#12 certificates into the one matching prvKey and the rest, which become
        // trusted entries.
        X509Cert[] trustCerts = null;
        X509Cert keyCert = null;
        if (certs != null) {
            // With two or more certificates, each one's public key is tested against prvKey by
            // signing fixed test bytes and verifying. For example, [root CA, sub CA, user] where
            // only the user key verifies gives keyCert = user and trustCerts = [root CA, sub CA].
            // trustCerts has room for length minus one, so exactly one match fills it.
            if (certs.length >= 2) {
                trustCerts = new X509Cert[certs.length - 1];
                Session session = this.openSession("JSOFT_LIB");
                int m = 0;
                for (int i = 0; i < certs.length; i++) {

                    JKey pubKey = certs[i].getPublicKey();
                    Mechanism signM;
                    // Signature mechanism is chosen by the certificate's key type; every non-RSA
                    // key is tried with SHA1withECDSA.
                    if (pubKey.getKeyType().equals("RSA_Public")) {
                        signM = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        signM = new Mechanism("SHA1withECDSA");
                    }
                    byte[] sourceData = "JIT".getBytes();
                    byte[] signedData = session.sign(signM, prvKey, sourceData);
                    boolean f = session.verifySign(signM, pubKey, sourceData, signedData);
                    if (f) {

                        keyCert = certs[i];
                    } else {
                        trustCerts[m] = certs[i];
                        m++;
                    }
                }
            } else {
                // A single certificate is taken as the key certificate without the signature
                // check.
                keyCert = certs[0];
            }
        }

        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        keyCert.getSubject().toLowerCase();
        Key key = Parser.convertPrivateKey(prvKey);
        Certificate javaCert = convert2JavaCert(keyCert);

        // Alias comes from the certificate's public key, so later getAlias lookups on this
        // certificate find the entry.
        String alias = getAlias(keyCert.getPublicKey());

        // A previous key entry under the same alias is deleted; entries under other aliases are
        // kept, so this merges rather than replaces.
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String aliasold = emuAlias.nextElement();
            if (keyStore.isKeyEntry(aliasold)) {
                if (aliasold.equals(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }

        }
        // Chain holds only the key certificate; issuers are stored as separate trusted entries
        // below.
        keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
        // Issuer certificates are added or replaced under their own public-key aliases.
        if (trustCerts != null) {
            addTrustCerts(keyStore, trustCerts);
        }

        // Without an injected stream the output goes to keyStorePath directly, not to privateFile.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

        // Returns the original JKey together with the alias and key certificate, so callers need
        // not read the store again.
        KeyEntry keyEntry = new KeyEntry();
        keyEntry.setAilas(alias);
        keyEntry.setKey(prvKey);
        keyEntry.setCert(keyCert);
        return keyEntry;

    }

    /**
     * 把pfx的私钥和证书写入KeyStore
     *
     * @param keyStorePath     String        在用户私有目录创建一个文件,用户保存密钥对和证书信任链的文件
     * @param keyStorePassword String        如果文件不存在,这个文件的新密码.如果文件存在,文件打开的密码
     * @param prvKey           JKey          私钥
     * @param certs            X509Cert[]    公钥证书
     * @param alias            String        写入的别名
     *
     * @throws Exception
     */
    public KeyEntry addKeyCertWithPfxWithalias(String keyStorePath,
                                               String keyStorePassword, JKey prvKey, X509Cert[] certs, String alias)
            throws Exception {
        // Same sign-and-verify classification as addKeyCertWithPfx.
        X509Cert[] trustCerts = null;
        X509Cert keyCert = null;
        if (certs != null) {
            if (certs.length >= 2) {
                trustCerts = new X509Cert[certs.length - 1];
                Session session = this.openSession("JSOFT_LIB");
                int m = 0;
                for (int i = 0; i < certs.length; i++) {
                    JKey pubKey = certs[i].getPublicKey();
                    Mechanism signM;
                    if (pubKey.getKeyType().equals("RSA_Public")) {
                        signM = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        signM = new Mechanism("SHA1withECDSA");
                    }
                    byte[] sourceData = "JIT".getBytes();
                    byte[] signedData = session.sign(signM, prvKey, sourceData);
                    boolean f = session.verifySign(signM, pubKey, sourceData, signedData);
                    if (f) {

                        keyCert = certs[i];
                    } else {
                        trustCerts[m] = certs[i];
                        m++;
                    }
                }
            } else {
                keyCert = certs[0];
            }
        }
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        keyCert.getSubject().toLowerCase();
        Key key = Parser.convertPrivateKey(prvKey);
        Certificate javaCert = convert2JavaCert(keyCert);
        // The caller's alias is used as given. getAlias-based lookups such as
        // setKeyCertWithSoftLib find this entry only if the alias equals the public-key hash.
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String aliasold = emuAlias.nextElement();
            if (keyStore.isKeyEntry(aliasold)) {
                if (aliasold.equals(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }

        }
        // Entry password follows isUserPriKeyPW, as in the other key-entry writers.
        keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
        if (trustCerts != null) {
            addTrustCerts(keyStore, trustCerts);
        }

        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

        // Result reports the caller-supplied alias.
        KeyEntry keyEntry = new KeyEntry();
        keyEntry.setAilas(alias);
        keyEntry.setKey(prvKey);
        keyEntry.setCert(keyCert);
        return keyEntry;

    }

    /**
     * 把pfx的私钥和证书写入KeyStore,这种方法会清空原来所有证书和私钥
     *
     * @param keyStorePath     String        在用户私有目录创建一个文件,用户保存密钥对和证书信任链的文件
     * @param keyStorePassword String        如果文件不存在,这个文件的新密码.如果文件存在,文件打开的密码
     * @param prvKey           JKey          私钥
     * @param certs            X509Cert[]    公钥证书
     *
     * @throws Exception
     */
    private void setKeyCertWithPfx(String keyStorePath,
                                   String keyStorePassword, JKey prvKey, X509Cert[] certs)
            throws Exception {
        // Same sign-and-verify classification as addKeyCertWithPfx.
        X509Cert[] trustCerts = null;
        X509Cert keyCert = null;

        if (certs != null) {
            if (certs.length >= 2) {
                trustCerts = new X509Cert[certs.length - 1];
                Session session = this.openSession("JSOFT_LIB");
                int m = 0;
                for (int i = 0; i < certs.length; i++) {

                    JKey pubKey = certs[i].getPublicKey();
                    Mechanism signM;
                    if (pubKey.getKeyType().equals("RSA_Public")) {
                        signM = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        signM = new Mechanism("SHA1withECDSA");
                    }
                    byte[] sourceData = "JIT".getBytes();
                    byte[] signedData = session.sign(signM, prvKey, sourceData);
                    boolean f = session.verifySign(signM, pubKey, sourceData, signedData);
                    if (f) {
                        keyCert = certs[i];
                    } else {
                        trustCerts[m] = certs[i];
                        m++;
                    }
                }
            } else {
                keyCert = certs[0];
            }
        }
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        // Deletes every entry, including trusted certificates and companion encryption entries, so
        // the rewritten store holds only this PKCS#12 content.
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String alias = emuAlias.nextElement();
            keyStore.deleteEntry(alias);
        }
        keyCert.getSubject().toLowerCase();
        Key key = Parser.convertPrivateKey(prvKey);
        Certificate javaCert = convert2JavaCert(keyCert);
        // Alias is the public-key hash, the same value getAlias(JKey) gives for the certificate's
        // key.
        String alias = this.getAlias(keyCert);

        keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
        if (trustCerts != null) {
            addTrustCerts(keyStore, trustCerts);
        }

        // Without an injected stream the output goes to keyStorePath.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

    }

    /**
     * 把pfx的私钥和证书写入KeyStore,这种方法会清空原来所有证书和私钥
     *
     * @param keyStorePath     String        在用户私有目录创建一个文件,用户保存密钥对和证书信任链的文件
     * @param keyStorePassword String        如果文件不存在,这个文件的新密码.如果文件存在,文件打开的密码
     * @param fileName         String        pfx文件名
     * @param pfxPassword      char[]        pfx文件保护口令
     *
     * @throws Exception
     */
    public void genKeyStoreWithPfx(String keyStorePath,
                                   String keyStorePassword, String fileName, char[] pfxPassword)
            throws Exception {
        // Initializes the software library and opens a session before PKCS12 is used; the returned
        // session is not kept. decrypt must follow load and precede the key and certificate
        // getters.
        this.openSession("JSOFT_LIB");
        PKCS12 pKCS12 = new PKCS12();
        pKCS12.load(fileName);
        pKCS12.decrypt(pfxPassword);
        JKey prvKey = pKCS12.getPrivateKey();
        X509Cert[] certs = pKCS12.getCerts();
        this.setKeyCertWithPfx(keyStorePath, keyStorePassword, prvKey, certs);
    }

    /**
     * Merging counterpart of genKeyStoreWithPfx: existing entries other than this key's alias are
     * kept, and the stored entry is returned.
     */
    public KeyEntry addKeyStoreWithPfx(String keyStorePath,
                                       String keyStorePassword, String fileName, char[] pfxPassword)
            throws Exception {
        this.openSession("JSOFT_LIB");
        PKCS12 pKCS12 = new PKCS12();
        pKCS12.load(fileName);
        pKCS12.decrypt(pfxPassword);
        JKey prvKey = pKCS12.getPrivateKey();
        X509Cert[] certs = pKCS12.getCerts();
        return this.addKeyCertWithPfx(keyStorePath, keyStorePassword, prvKey,
                certs);
    }

    /**
     * @param keyStorePath
     * @param keyStorePassword
     * @param pfxData          byte[]        pfx文件数据
     * @param pfxPassword      char[]        pfx文件保护口令
     *
     * @throws Exception
     */
    public void genKeyStoreWithPfx(String keyStorePath,
                                   String keyStorePassword, byte[] pfxData, char[] pfxPassword)
            throws Exception {
        // Byte-array variant that also replaces the whole store.
        this.openSession("JSOFT_LIB");
        PKCS12 pKCS12 = new PKCS12();
        pKCS12.load(pfxData);
        pKCS12.decrypt(pfxPassword);
        JKey prvKey = pKCS12.getPrivateKey();

        X509Cert[] certs = pKCS12.getCerts();
        this.setKeyCertWithPfx(keyStorePath, keyStorePassword, prvKey, certs);
    }

    /**
     * @param keyStorePath
     * @param keyStorePassword
     * @param ins              InputStream     pfx文件数据流
     * @param pfxPassword      char[]          pfx文件保护口令
     *
     * @throws Exception
     */
    public void genKeyStoreWithPfx(String keyStorePath,
                                   String keyStorePassword, InputStream ins, char[] pfxPassword)
            throws Exception {
        // Stream variant that also replaces the whole store.
        this.openSession("JSOFT_LIB");
        PKCS12 pKCS12 = new PKCS12();
        pKCS12.load(ins);
        pKCS12.decrypt(pfxPassword);

        JKey prvKey = pKCS12.getPrivateKey();
        X509Cert[] certs = pKCS12.getCerts();
        this.setKeyCertWithPfx(keyStorePath, keyStorePassword, prvKey, certs);
    }

    /**
     * 写入证书
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param keyCert          X509Cert         公钥证书
     *
     * @throws Exception
     */
    public void setKeyCertWithSoftLib(String keyStorePath,
                                      String keyStorePassword, X509Cert keyCert) throws Exception {
        // Expects the key entry that genP10RequestWithSoftLib created. The issued certificate's
        // public key hashes to the same alias as the request key.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        JKey AliasKey = keyCert.getPublicKey();
        String alias = getAlias(AliasKey);
        MLog.i("setKeyCertWithSoftLib", "alias:" + alias);
        // KeyStore.getKey returns null when the alias is absent or is not a key entry, which gives
        // the explicit error below.
        Key key = keyStore.getKey(alias, isUserPriKeyPW
                ? privateKeyPassWord.toCharArray() : keyStorePassword
                .toCharArray());
        if (key == null)
            throw new Exception("KeyStore doesn't contain key enry named ["
                    + alias + "]");

        // The key type label comes from the Java algorithm name: "RSA" becomes RSA_Private and any
        // other algorithm becomes ECDSA_Private.
        JKey prvKey = new JKey("RSA".equalsIgnoreCase(key.getAlgorithm())
                ? "RSA_Private" : "ECDSA_Private", key
                .getEncoded());

        JKey pubKey = keyCert.getPublicKey();
        Mechanism signM;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            signM = new Mechanism("SHA1withRSAEncryption");
        } else {
            signM = new Mechanism("SHA1withECDSA");
        }
        // Signing fixed test bytes with the stored private key and verifying with the
        // certificate's public key proves the certificate belongs to this key before the
        // placeholder chain is replaced.
        byte[] data = "JIT".getBytes();
        Session session = this.openSession("JSOFT_LIB");
        byte[] signedData = session.sign(signM, prvKey, data);
        boolean f = session.verifySign(signM, pubKey, data, signedData);
        if (!f) {
            throw new Exception("verify certificate public key failure.");
        }

        // Delete and re-add keep the same key and alias but swap the chain to the issued
        // certificate.
        keyStore.deleteEntry(alias);

        Certificate javaCert = convert2JavaCert(keyCert);
        keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
        // The rewritten store is saved with keyStorePassword.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

    }

    /**
     * JSOFT 更新证书
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param priPath
     * @param keyCert
     * @param pwd
     *
     * @throws Exception
     */
    public void setKeyCertWithP7b(String keyStorePath,
                                  String keyStorePassword, String priPath, X509Cert keyCert, String pwd)
            throws Exception {

        // An EOFException on the first load is retried exactly once; any other exception, or a
        // second failure, propagates.
        KeyStore keyStore = null;
        try {
            keyStore = openKeyStore(keyStorePath, keyStorePassword);
        } catch (Exception e) {
            MLog.e("jitdev", "openKeyStore", e);
            if (e instanceof EOFException) {
                MLog.e("jitdev", "-->again openKeyStore");
                keyStore = openKeyStore(keyStorePath, keyStorePassword);
            } else {
                throw e;
            }

        }

        JKey AliasKey = keyCert.getPublicKey();
        String alias = getAlias(AliasKey);
        MLog.e("setKeyCertWithP7b", "alias:" + alias);
        Session session = this.openSession("JSOFT_LIB");
        // The private key is read from the file at priPath, which is 3DES-encrypted under a key
        // padded from pwd. It is always treated as RSA.
        Key key = this.parsePriKey(priPath, pwd);
        JKey prvKey = new JKey("RSA_Private", key.getEncoded());

        JKey pubKey = keyCert.getPublicKey();
        Mechanism signM;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            signM = new Mechanism("SHA1withRSAEncryption");
        } else {
            signM = new Mechanism("SHA1withECDSA");
        }
        byte[] data = "JIT".getBytes();
        // Sign-and-verify round trip checks that the file key matches the certificate before
        // anything is stored.
        byte[] signedData = session.sign(signM, prvKey, data);
        boolean singleResult = session.verifySign(signM, pubKey, data, signedData);

        if (!singleResult) {
            throw new Exception("verify certificate public key failure.");
        }
        MLog.e("jitdev", "setKeyCertWithP7b");
        Certificate javaCert = this.convert2JavaCert(keyCert);

        // Unlike most writers here, the entry password is pwd, the key file password. getJKey and
        // the other readers can open this entry only if keyStorePassword or privateKeyPassWord
        // equals pwd.
        keyStore.setKeyEntry(alias, key,
                pwd.toCharArray(),
                new Certificate[]{javaCert});

        // Saved through NewKeystoreUtil.store with keyStorePassword.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        NewKeystoreUtil.store(keyStore, fous, keyStorePassword.toCharArray());
        MLog.e("jitdev", keyStorePath + ",save sucess.");
    }

    /**
     * JSOFT 双证
     *
     * @param keyStorePath                    签名证书路径
     * @param aliasPadding                    加密证书别名后缀名
     * @param keyStorePassword                签名证书保护口令
     * @param cert                            签名证书
     * @param envCert                         加密证书
     * @param doubleEncryptedSessionKey       数字信封系统密钥密文（Base64编码）
     * @param sessionKeyAlg                   数字信封加密算法 RC4 or 3DES
     * @param doubleEncryptedPrivateKey       加密证书私钥密文（系统密钥加密然后再采用Base64编码）
     * @param pwd                             私钥文件保护口令
     * @param priPath                         私钥文件路径
     */
    public void setDoubleKeyCertWithP7b(String keyStorePath,
                                        String aliasPadding,
                                        String keyStorePassword,
                                        X509Cert cert,
                                        X509Cert envCert,
                                        String doubleEncryptedSessionKey,
                                        String sessionKeyAlg,
                                        String doubleEncryptedPrivateKey,
                                        String pwd, String priPath)
            throws Exception {
        // Case-sensitive choice of the session-key cipher: "RC4" gives RC4 with an RC4 key, and
        // "3DES" gives DESede/ECB/PKCS7Padding with a DESede key. Anything else throws before the
        // store is opened.
        String symmAlg;
        String keyAlg;
        if ("RC4".equals(sessionKeyAlg)) {
            symmAlg = "RC4";
            keyAlg = "RC4";
        } else if ("3DES".equals(sessionKeyAlg)) {
            symmAlg = "DESede/ECB/PKCS7Padding";
            keyAlg = "DESede";
        } else {
            throw new Exception("..temporary no support Mechanism ");
        }
        // Loads the existing store; both new entries are added to it.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        JKey AliasKey = cert.getPublicKey();
        String alias = getAlias(AliasKey);
        Session session = this.openSession("JSOFT_LIB");
        // The signing key is read from the 3DES-protected file and checked against cert by a
        // sign-and-verify round trip.
        Key key = this.parsePriKey(priPath, pwd);
        JKey prvKey = new JKey("RSA_Private", key.getEncoded());
        JKey pubKey = cert.getPublicKey();
        Mechanism signM;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            signM = new Mechanism("SHA1withRSAEncryption");
        } else {
            signM = new Mechanism("SHA1withECDSA");
        }
        byte[] data = "JIT".getBytes();

        byte[] signedData = session.sign(signM, prvKey, data);
        boolean signleResult = session.verifySign(signM, pubKey, data, signedData);

        if (!signleResult) {
            MLog.e("setDoubleKeyCertWithP7b", "=======verify certificate public key failure.");
            throw new Exception("verify sign certificate public key failure.");
        }

        Certificate javaCert = this.convert2JavaCert(cert);
        // The signing entry is stored under the public-key alias and protected with pwd.
        keyStore.setKeyEntry(alias, key,
                pwd.toCharArray(),
                new Certificate[]{javaCert});

        // Envelope mechanism follows the signing key type: RSA public keys use
        // RSA/ECB/PKCS1PADDING with setPad(false), and every other type uses ECDSA.
        Mechanism envMech;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            envMech = new Mechanism("RSA/ECB/PKCS1PADDING");
            envMech.setPad(false);
        } else {
            envMech = new Mechanism("ECDSA");
        }
        this.convert2JavaCert(envCert);
        // Two-layer unwrap. The Base64 session-key ciphertext is decrypted with the signing
        // private key, and that symmetric key then decrypts the Base64 private-key ciphertext with
        // the cipher chosen above.
        byte[] symmetricKey = session.decrypt(envMech, prvKey, Base64.decode(doubleEncryptedSessionKey));
        //使用系统密钥解密私钥密文
        byte[] encPrivKey = session.decrypt(new Mechanism(symmAlg),
                new JKey(keyAlg, symmetricKey), Base64.decode(doubleEncryptedPrivateKey));
        // The decrypted private key is wrapped into a PKCS#8 PrivateKeyInfo so it can be labelled
        // RSA_Private and converted to a Java key.
        encPrivKey = getRsaPrvJkey(encPrivKey);
        JKey encJKey = new JKey("RSA_Private", encPrivKey);
        //验证私钥和加密证书是否匹配
        byte[] encData = session.encrypt(envMech, envCert.getPublicKey(), data);
        byte[] olddata = session.decrypt(envMech, encJKey, encData);
        if (!"JIT".equals(new String(olddata))) {
            MLog.e("setDoubleKeyCertWithP7b", "=======verify enc certificate public key failure.");
            throw new Exception("verify enc certificate public key failure.");
        }
        Certificate javaEnvCert = this.convert2JavaCert(envCert);
        // Encryption entry goes under alias + aliasPadding, the name delAlias removes alongside
        // the signing entry, and is also protected with pwd.
        keyStore.setKeyEntry(alias + aliasPadding,
                Parser.convertPrivateKey(encJKey), pwd.toCharArray(),
                new Certificate[]{javaEnvCert});
        // Both entries reach disk in this single store call; a failure before it leaves the file
        // unchanged.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();
        MLog.i("setDoubleKeyCertWithP7b", "alias:[" + alias + "] is create file is success");
    }

    /**
     * JSJY05B更新证书
     *
     * @param hardKeyId
     * @param keyStorePath
     * @param keyStorePassword
     * @param keyCert          X509Cert         公钥证书
     *
     * @throws Exception
     */
    public void setKeyCertWithHardLib(int hardKeyId, String keyStorePath,
                                      String keyStorePassword, X509Cert keyCert) throws Exception {

        // Hardware session through openSession, which initializes the device library first.
        Session session = this.openSession("JSJY05B_LIB");
        GenKeyAttribute attr = new GenKeyAttribute();
        attr.setKeyNum(hardKeyId);
        attr.setIsExport(false);
        // Slot hardKeyId is addressed as non-exportable, and a key pair is generated there with a
        // fixed size of 1024.
        JKey certPubKey = keyCert.getPublicKey();
        Mechanism genKeyM;
        // Every non-RSA certificate key is handled with the ECDSA mechanism.
        if (certPubKey.getKeyType().equals("RSA_Public")) {
            genKeyM = new Mechanism("RSA");
        } else {
            genKeyM = new Mechanism("ECDSA");
        }
        genKeyM.setParam(attr);
        JKeyPair keyPair = session.generateKeyPair(genKeyM, 1024);
        JKey pubKey = keyPair.getPublicKey();

        // The device public key bytes must equal the certificate's public key bytes; a mismatch
        // throws before any certificate object on the device is changed.
        if (!Arrays.equals(pubKey.getKey(), certPubKey.getKey())) {
            throw new Exception("verify certificate public key failure.");
        }

        // The existing certificate object with the slot's configured id is destroyed before the
        // new one is created under the same id, labelled with the subject bytes and holding the
        // DER certificate.
        session.destroyCertObject(null, session.getCfgTag()
                .getNoExportRSAKey(hardKeyId).getBytes());
        session.createCertObject(keyCert.getSubject().getBytes(), keyCert
                        .getEncoded(),
                session.getCfgTag().getNoExportRSAKey(hardKeyId).getBytes());

        // The certificate is also recorded in the KeyStore as a trusted entry under its public-key
        // alias.
        this.setTrustCert(keyStorePath, keyStorePassword, keyCert);
    }

    /**
     * JSJY05B更新证书
     *
     * @param hardKeyId
     * @param keyStorePath
     * @param keyStorePassword
     * @param keyCert          X509Cert         公钥证书
     * @param cfgName          String           设备参数文件路径
     *
     * @throws Exception
     */
    public void setKeyCertWithHardLib(int hardKeyId, String keyStorePath,
                                      String keyStorePassword, X509Cert keyCert, String cfgName)
            throws Exception {

        // Opens the device session with an explicit configuration file and skips the initialize
        // call that openSession makes.
        Session session = JCrypto.getInstance().openSession("JSJY05B_LIB", cfgName);
        GenKeyAttribute attr = new GenKeyAttribute();
        attr.setKeyNum(hardKeyId);
        attr.setIsExport(false);
        JKey certPubKey = keyCert.getPublicKey();
        Mechanism genKeyM;
        if (certPubKey.getKeyType().equals("RSA_Public")) {
            genKeyM = new Mechanism("RSA");
        } else {
            genKeyM = new Mechanism("ECDSA");
        }
        genKeyM.setParam(attr);
        JKeyPair keyPair = session.generateKeyPair(genKeyM, 1024);
        JKey pubKey = keyPair.getPublicKey();

        if (!Arrays.equals(pubKey.getKey(), certPubKey.getKey())) {
            throw new Exception("verify certificate public key failure.");
        }

        session.destroyCertObject(null, session.getCfgTag()
                .getNoExportRSAKey(hardKeyId).getBytes());
        session.createCertObject(keyCert.getSubject().getBytes(), keyCert
                        .getEncoded(),
                session.getCfgTag().getNoExportRSAKey(hardKeyId).getBytes());

        // As in the other overload, the certificate is mirrored into the KeyStore as a trusted
        // entry.
        this.setTrustCert(keyStorePath, keyStorePassword, keyCert);
    }

    /**
     * 添加受信任证书链（有就覆盖没有就创建）
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param fileName         String            p7b文件名
     *
     * @throws Exception
     */
    public void setTrustCertWithP7B(String keyStorePath,
                                    String keyStorePassword, String fileName) throws Exception {
        // Every certificate parsed from the P7B file is added or replaced as a trusted entry in
        // one save.
        P7B p7b = new P7B();
        X509Cert[] keyCerts = p7b.parseP7b(fileName);
        this.setTrustCerts(keyStorePath, keyStorePassword, keyCerts);
    }

    /**
     * 添加受信任证书链（有就覆盖没有就创建）
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param p7bData          byte[]          p7b文件数据
     *
     * @throws Exception
     */

    public void setTrustCertWithP7B(String keyStorePath,
                                    String keyStorePassword, byte[] p7bData) throws Exception {
        // Byte-array variant of the P7B import.
        P7B p7b = new P7B();
        X509Cert[] keyCerts = p7b.parseP7b(p7bData);
        this.setTrustCerts(keyStorePath, keyStorePassword, keyCerts);
    }

    /**
     * 添加受信任证书（有就覆盖没有就创建）
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param cert
     *
     * @throws Exception
     */

    public void setTrustCert(String keyStorePath, String keyStorePassword,
                             X509Cert cert) throws Exception {

        // Alias is the certificate's public-key hash. An existing entry under it is deleted
        // whatever its type, so trusting a certificate whose key matches a stored key entry
        // removes that key entry.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        String alias = getAlias(cert);
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
        Certificate javaCert = convert2JavaCert(cert);
        keyStore.setCertificateEntry(alias, javaCert);

        // Saved with keyStorePassword to the injected stream or keyStorePath.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

    }

    /**
     * 添加受信任证书链（有就覆盖没有就创建）
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param certs
     *
     * @throws Exception
     */
    public void setTrustCerts(String keyStorePath, String keyStorePassword,
                              X509Cert[] certs) throws Exception {
        // Loads, adds the certificates in memory, then writes the whole store once.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);

        addTrustCerts(keyStore, certs);
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();

    }

    /**
     * Changes only the in-memory store; callers must store it afterwards. Each certificate
     * replaces any entry that has the same public-key alias.
     */
    private void addTrustCerts(KeyStore keyStore, X509Cert[] certs) throws Exception {
        for (int i = 0; i < certs.length; i++) {
            String alias = this.getAlias(certs[i]);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
            Certificate javaCert = convert2JavaCert(certs[i]);
            keyStore.setCertificateEntry(alias, javaCert);
        }
    }

    /**
     * 列举所有的别名
     *
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return
     *
     * @throws Exception
     */
    public Enumeration alias(String keyStorePath, String keyStorePassword)
            throws Exception {
        // Enumerates a freshly loaded store, so it reflects the file at the moment of the call.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        return keyStore.aliases();

    }

    /**
     * 取指定别名的证书
     *
     * @param keyStorePath
     * @param keyStorePassword
     * @param alias
     *
     * @return
     *
     * @throws Exception
     */
    public X509Cert getCertEntry(String keyStorePath, String keyStorePassword,
                                 String alias) throws Exception {
        // Returns null when the alias is absent. For a key entry, getCertificate yields the first
        // certificate of its chain.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        X509Cert cert = null;
        Certificate javaCert = keyStore.getCertificate(alias);
        if (javaCert != null)
            cert = new X509Cert(javaCert.getEncoded());

        return cert;
    }

    /**
     * 获取keyEntry
     *
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return
     *
     * @throws Exception
     */
    public KeyEntry getKeyEntry(String keyStorePath, String keyStorePassword)
            throws Exception {
        // The result is overwritten for each key entry found, so it describes the last key entry
        // in enumeration order. If there are none, an empty KeyEntry is returned.
        KeyEntry keyEntry = new KeyEntry();
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String alias = emuAlias.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                Key javaKey;
                JKey key = null;
                // In private-key password mode the key is not read and stays null; only alias and
                // certificate are filled.
                if (!isUserPriKeyPW) {
                    javaKey = keyStore.getKey(alias, keyStorePassword
                            .toCharArray());
                    // The encoded key is a PKCS#8 PrivateKeyInfo (version, algorithm, key), so
                    // element 1 is the algorithm identifier. rsaEncryption gives RSA_Private and
                    // any other OID gives ECDSA_Private.
                    ASN1Sequence seq = ((ASN1Sequence) Parser.writeBytes2DERObj(javaKey.getEncoded()));
                    AlgorithmIdentifier alg = AlgorithmIdentifier
                            .getInstance(seq.getObjectAt(1));
                    if (alg.getObjectId().equals(
                            PKCSObjectIdentifiers.rsaEncryption)) {
                        key = new JKey("RSA_Private",
                                javaKey.getEncoded());
                    } else {
                        key = new JKey("ECDSA_Private",
                                javaKey.getEncoded());
                    }
                }

                Certificate javaCert = keyStore.getCertificate(alias);
                X509Cert cert = new X509Cert(javaCert.getEncoded());
                keyEntry.setAilas(alias);
                keyEntry.setCert(cert);
                keyEntry.setKey(key);
            }
        }
        return keyEntry;
    }

    /**
     * @param keyStorePath
     * @param keyStorePassword
     * @param alias
     *
     * @return
     *
     * @throws Exception
     */
    public JKey getJKey(String keyStorePath, String keyStorePassword,
                        String alias) throws Exception {
        // The entry password follows isUserPriKeyPW, matching how key entries were written by the
        // software-library methods.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        Key javaKey;
        javaKey = keyStore.getKey(alias, isUserPriKeyPW
                ? privateKeyPassWord.toCharArray()
                : keyStorePassword.toCharArray());
        // Key type comes from the PrivateKeyInfo algorithm identifier at index 1, as in
        // getKeyEntry.
        ASN1Sequence seq = ((ASN1Sequence) Parser.writeBytes2DERObj(javaKey.getEncoded()));
        AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(seq
                .getObjectAt(1));

        JKey key = null;
        if (alg.getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            key = new JKey("RSA_Private", javaKey
                    .getEncoded());
        } else {
            key = new JKey("ECDSA_Private",
                    javaKey.getEncoded());
        }
        return key;
    }

    /**
     * 获取可信根证书列表
     *
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return 证书别名和证书的列表
     *
     * @throws Exception
     */
    public List<KeyEntry> getTrustCertList(String keyStorePath,
                                           String keyStorePassword) throws Exception {
        // Only trusted certificate entries are listed, each with a null key.
        List<KeyEntry> keyEntryList = new ArrayList<KeyEntry>();
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String alias = emuAlias.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate javaCert = keyStore.getCertificate(alias);
                X509Cert cert = new X509Cert(javaCert.getEncoded());
                KeyEntry keyEntry = new KeyEntry();
                keyEntry.setAilas(alias);
                keyEntry.setCert(cert);
                keyEntry.setKey(null);
                keyEntryList.add(keyEntry);
            }
        }
        return keyEntryList;
    }

    /**
     * 获取秘钥对列表
     *
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return 证书别名和私钥及证书的列表
     *
     * @throws Exception
     */
    public List<KeyEntry> getKeyEntryList(String keyStorePath,
                                          String keyStorePassword) throws Exception {
        // Returns null if the store cannot be opened for any reason, but an empty list when it
        // opens and holds no key entries.
        List<KeyEntry> keyEntryList = new ArrayList<KeyEntry>();
        KeyStore keyStore;
        try {
            keyStore = openKeyStore(keyStorePath, keyStorePassword);
        } catch (Throwable e1) {
            MLog.e("jitdev", "getKeyEntryList", e1);
            return null;
        }
        Enumeration<String> emuAlias = keyStore.aliases();
        while (emuAlias.hasMoreElements()) {
            String alias = emuAlias.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                Key javaKey;
                JKey key = null;
                // Same key extraction as getKeyEntry; in private-key password mode each entry's
                // key is null.
                if (!isUserPriKeyPW) {
                    javaKey = keyStore.getKey(alias, keyStorePassword
                            .toCharArray());
                    ASN1Sequence seq = ((ASN1Sequence) Parser.writeBytes2DERObj(javaKey.getEncoded()));
                    AlgorithmIdentifier alg = AlgorithmIdentifier
                            .getInstance(seq.getObjectAt(1));
                    if (alg.getObjectId().equals(
                            PKCSObjectIdentifiers.rsaEncryption)) {
                        key = new JKey("RSA_Private",
                                javaKey.getEncoded());
                    } else {
                        key = new JKey("ECDSA_Private",
                                javaKey.getEncoded());
                    }
                }

                // Each key entry's first chain certificate is converted into the library's
                // X509Cert type.
                Certificate javaCert = keyStore.getCertificate(alias);
                X509Cert cert = new X509Cert(javaCert.getEncoded());
                KeyEntry keyEntry = new KeyEntry();
                keyEntry.setAilas(alias);
                keyEntry.setCert(cert);
                keyEntry.setKey(key);
                keyEntryList.add(keyEntry);
            }
        }
        return keyEntryList;
    }

    /**
     * 将jit证书转换为java证书
     *
     * @param jitCert
     *
     * @return
     *
     * @throws Exception
     */
    private Certificate convert2JavaCert(X509Cert jitCert) throws Exception {
        // Round-trips the DER encoding through the platform X.509 CertificateFactory to obtain a
        // java.security certificate for KeyStore chains.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(jitCert
                .getEncoded());
        CertificateFactory certFac = CertificateFactory.getInstance("X.509");
        Certificate javaCert = certFac.generateCertificate(inputStream);
        return javaCert;
    }

    /**
     * 打开需要的设备对象
     *
     * @param deviceType
     *
     * @return
     *
     * @throws Exception
     */
    private Session openSession(String deviceType) throws Exception {
        // Initializes the JCrypto singleton for deviceType on every call, then opens a session on
        // that device.
        JCrypto jcrypto = JCrypto.getInstance();
        jcrypto.initialize(deviceType, null);
        Session session = jcrypto.openSession(deviceType);
        return session;
    }

    /**
     * 打开keyStore文件,如果文件不存在则加载空的keyStore
     *
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return
     *
     * @throws Exception
     */
    private KeyStore openKeyStore(String keyStorePath, String keyStorePassword)
            throws Exception {

        // The store object comes from NewKeystoreUtil.getKs(), so its type is independent of
        // sType.
        KeyStore keyStore = NewKeystoreUtil.getKs();
        File file;
        if (privateFile == null) {
            file = new File(keyStorePath);
        } else {
            file = privateFile;
        }
        // Parent directories are created even when this is only a read, so opening a store under a
        // new directory leaves that directory behind.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A missing file yields an empty, initialized store; the password is not checked in that
        // case.
        if (!file.exists()) {
            MLog.e("jitdev", file.getAbsolutePath() + " no exist.");
            NewKeystoreUtil.load(keyStore, null, null, null);
        } else {
            // When privateFin is not injected, the store is read from keyStorePath, even though
            // the existence check used privateFile.
            FileInputStream fin;
            if (privateFin != null) {
                fin = privateFin;
            } else {
                fin = new FileInputStream(keyStorePath);
            }
            NewKeystoreUtil.load(keyStore, fin, keyStorePassword.toCharArray(), file);
        }
        return keyStore;
    }

    /**
     * 根据证书生产别名,别名的生成规则: alias = sha-1(公钥)经过BASE64编码
     *
     * @param keyCert
     *
     * @return
     *
     * @throws Exception
     */
    public String getAlias(X509Cert keyCert) throws Exception {
        // Convenience overload that hashes the certificate's public key.
        JKey key = keyCert.getPublicKey();
        return getAlias(key);
    }

    /**
     * 根据公钥生产别名,别名的生成规则: alias = sha-1(公钥)经过BASE64编码
     *
     * @param key
     *
     * @return
     *
     * @throws Exception
     */
    public String getAlias(JKey key) throws Exception {
        // SHA-1 gives 20 bytes, which Base64-encode to 28 characters ending in one "=". The text
        // can contain "/" and "+", which is why genP10RequestWithSubject replaces "/" before using
        // it as a file name.
        Session session = this.openSession("JSOFT_LIB");
        Mechanism mech = new Mechanism("SHA1");
        byte[] dig = session.digest(mech, key.getKey());
        String alias = new String(Base64.encode(dig));
        return alias;
    }

    /**
     * 设置keystore的类型
     */
    public void setStoreType(String type) throws Exception {
        // Only genP10Request reads this type, when it creates a new store.
        this.sType = type;
    }

    /**
     * update 应用更新证书 P10
     *
     * @param subject
     * @param keyType
     * @param keyEntry
     * @param keyStorePath
     * @param keyStorePassword
     *
     * @return
     *
     * @throws Exception
     */
    public String genUpdatedP10Request(String subject, String keyType,
                                       KeyEntry keyEntry,
                                       String keyStorePath,
                                       String keyStorePassword)
            throws Exception {
        // Software-device form of the update request.
        return genUpdatedP10Request(subject, keyType, keyEntry, keyStorePath, keyStorePassword, "JSOFT_LIB");
    }

    /**
     * update 应用更新证书 P10
     *
     * @param subject
     * @param keyType
     * @param keyEntry
     * @param keyStorePath
     * @param keyStorePassword
     * @param deviceType
     *
     * @return
     *
     * @throws Exception
     */
    private String genUpdatedP10Request(String subject, String keyType,
                                        KeyEntry keyEntry,
                                        String keyStorePath,
                                        String keyStorePassword, String deviceType)
            throws Exception {

        // Requires the keystore directory to exist, although the store itself is not read here.
        File file;
        if (privateFile == null) {
            file = new File(keyStorePath);
        } else {
            file = privateFile;
        }
        if (!file.getParentFile().exists()) {
            throw new Exception("keyStore file ["
                    + keyStorePath
                    + "] doesn't exists. please select a correct keyStore file to execute update.");
        }
        Session session = this.openSession(deviceType);

        // Only signAlg matters here; the key pair comes from keyEntry. A type other than RSA or
        // SM2, DSA included, signs with SHA1withECDSA.
        String signAlg = null;
        if (keyType.equalsIgnoreCase("RSA")) {
            new Mechanism("RSA");
            signAlg = "SHA1withRSAEncryption";
        } else if (keyType.equalsIgnoreCase("SM2")) {
            new Mechanism("SM2");
            signAlg = "SM3withSM2Encryption";
        } else {
            new Mechanism("ECDSA");
            signAlg = "SHA1withECDSA";
        }

        PKCS10 p10Gen = new PKCS10(session);

        // Reuses the existing key pair: the public key from the stored certificate and the private
        // key from keyEntry. A KeyEntry from getKeyEntry in private-key password mode has a null
        // key.
        byte[] p10Request = p10Gen
                .generateCertificationRequestData_B64(signAlg, subject, keyEntry
                        .getCert().getPublicKey(), null, keyEntry.getKey());

        return new String(p10Request);
    }

    /**
     * JSOFT 双证
     *
     * @param keyStorePath                    签名证书路径
     * @param aliasPadding                    加密证书别名后缀名
     * @param keyStorePassword                签名证书保护口令
     * @param cert                            签名证书
     * @param envCert                         加密证书
     * @param doubleEncryptedSessionKey       数字信封系统密钥密文（Base64编码）
     * @param sessionKeyAlg                   数字信封加密算法 RC4 or 3DES
     * @param doubleEncryptedPrivateKey       加密证书私钥密文（系统密钥加密然后再采用Base64编码）
     * @param keyPair                         密钥对
     */
    public void setDoubleKeyCertWithSoftLib(String keyStorePath,
                                            String aliasPadding,
                                            String keyStorePassword,
                                            X509Cert cert,
                                            X509Cert envCert,
                                            String doubleEncryptedSessionKey,
                                            String sessionKeyAlg,
                                            String doubleEncryptedPrivateKey,
                                            JKeyPair keyPair)
            throws Exception {
        // Same case-sensitive RC4 or 3DES selection as setDoubleKeyCertWithP7b.
        String symmAlg;
        String keyAlg;
        if ("RC4".equals(sessionKeyAlg)) {
            symmAlg = "RC4";
            keyAlg = "RC4";
        } else if ("3DES".equals(sessionKeyAlg)) {
            symmAlg = "DESede/ECB/PKCS7Padding";
            keyAlg = "DESede";
        } else {
            throw new Exception("..temporary no support Mechanism ");
        }

        KeyStore keyStore = openKeyStore(keyStorePath,
                keyStorePassword);
        JKey AliasKey = cert.getPublicKey();

        String alias = getAlias(AliasKey);

        // The signing key must already be in the store under the certificate's public-key alias,
        // as genP10RequestWithSoftLib leaves it.
        Key key = keyStore.getKey(alias, isUserPriKeyPW
                ? privateKeyPassWord.toCharArray()
                : keyStorePassword.toCharArray());
        if (key == null)
            throw new Exception("KeyStore doesn't contain key enry named ["
                    + alias + "]");

        // Java algorithm "RSA" becomes RSA_Private; any other becomes ECDSA_Private.
        JKey prvKey = new JKey("RSA".equalsIgnoreCase(key.getAlgorithm())
                ? "RSA_Private" : "ECDSA_Private", key
                .getEncoded());

        JKey pubKey = cert.getPublicKey();
        Mechanism signM;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            signM = new Mechanism("SHA1withRSAEncryption");
        } else {
            signM = new Mechanism("SHA1withECDSA");
        }
        // Sign-and-verify round trip proves the signing certificate matches the stored key.
        byte[] data = "JIT".getBytes();
        Session session = this.openSession("JSOFT_LIB");
        byte[] signedData = session.sign(signM, prvKey, data);
        boolean f = session.verifySign(signM, pubKey, data, signedData);

        if (!f) {
            MLog.e("KeyStoreManager", "=======verify certificate public key failure.");
            throw new Exception("verify sign certificate public key failure.");
        }

        // Replaces the placeholder chain with the issued signing certificate under the same alias
        // and password.
        keyStore.deleteEntry(alias);

        Certificate javaCert = convert2JavaCert(cert);
        keyStore.setKeyEntry(alias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});

        // RSA keys unwrap with RSA/ECB/PKCS1PADDING and setPad(false); every other type uses
        // ECDSA.
        Mechanism envMech;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            envMech = new Mechanism("RSA/ECB/PKCS1PADDING");
            envMech.setPad(false);
        } else {
            envMech = new Mechanism("ECDSA");
        }
        this.convert2JavaCert(envCert);
        // The session key is unwrapped with the signing private key, then it decrypts the Base64
        // private-key ciphertext.
        byte[] symmetricKey = session.decrypt(envMech, prvKey, Base64.decode(doubleEncryptedSessionKey));
        //使用系统密钥解密私钥密文
        byte[] encPrivKey = session.decrypt(new Mechanism(symmAlg),
                new JKey(keyAlg, symmetricKey), Base64.decode(doubleEncryptedPrivateKey));
        // Wrapped as PKCS#8 so the recovered RSA key can be converted to a Java private key.
        encPrivKey = getRsaPrvJkey(encPrivKey);
        JKey encJKey = new JKey("RSA_Private", encPrivKey);

        //验证私钥和加密证书是否匹配
        byte[] encData = session.encrypt(envMech, envCert.getPublicKey(), data);
        byte[] olddata = session.decrypt(envMech, encJKey, encData);
        if (!"JIT".equals(new String(olddata))) {
            MLog.e("KeyStoreManager", "=======verify enc certificate public key failure.");
            throw new Exception("verify enc certificate public key failure.");
        }

        Certificate javaEnvCert = this.convert2JavaCert(envCert);
        // Unlike the P7b variant, the encryption entry uses the same password rule as the signing
        // entry.
        keyStore.setKeyEntry(alias + aliasPadding,
                Parser.convertPrivateKey(encJKey), isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaEnvCert});

        // Both entries are saved in one store call with keyStorePassword.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();
        MLog.i("KeyStoreManager", "alias:[" + alias + "] is create file is success");
    }

    /**
     * 将RSA私钥数据封装为PKCS#8 PrivateKeyInfo结构
     *
     * @param prvKey RSA私钥数据
     * @return DER编码的PrivateKeyInfo
     * @throws PKIException
     */
    private byte[] getRsaPrvJkey(byte[] prvKey)
            throws PKIException {
        // Builds SEQUENCE { INTEGER 0, SEQUENCE { rsaEncryption OID, NULL }, OCTET STRING prvKey
        // }, a version-0 PKCS#8 PrivateKeyInfo. The input bytes are embedded as given, without
        // checking that they hold an RSA key.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(PKCSObjectIdentifiers.rsaEncryption);
        v.add(new DERNull());
        DERSequence seq = new DERSequence(v);
        DEROctetString bit = new DEROctetString(prvKey);
        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(new DERInteger(0));
        v2.add(seq);
        v2.add(bit);
        DERSequence seq2 = new DERSequence(v2);
        return Parser.writeDERObj2Bytes(seq2);
    }

    /**
     * JSOFT 双证
     *
     * @param keyStorePath     签名证书路径
     * @param aliasPadding     加密证书别名后缀名
     * @param keyStorePassword 签名证书保护口令
     * @param cert             签名证书
     * @param envCert          加密证书
     */
    public void setDoubleKeyCertWithSoftLibByDelay(String keyStorePath, String aliasPadding,
                                                   String keyStorePassword, X509Cert cert, X509Cert envCert) throws Exception {

        // Both key entries, alias and alias + aliasPadding, must already exist in the store; only
        // their certificate chains are replaced.
        KeyStore keyStore = openKeyStore(keyStorePath,
                keyStorePassword);
        JKey AliasKey = cert.getPublicKey();

        String alias = getAlias(AliasKey);

        // Both chain swaps change only the in-memory store, so if the second throws, the file on
        // disk is left unchanged.
        saveCertToKeyStore(keyStore, keyStorePassword, cert, alias);
        saveCertToKeyStore(keyStore, keyStorePassword, envCert, alias + aliasPadding);


        // Written once after both entries are updated.
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();
        MLog.e("KeyStoreManager", "alias:[" + alias + "],delay is success");
    }

    /**
     * JSOFT 双证 by Delay
     *
     * @param keyStore
     * @param keyStorePassword    签名证书保护口令
     * @param cert                证书
     * @param keyStoreRowAlias    签名/加密证书别名
     * @throws Exception
     */
    private void saveCertToKeyStore(KeyStore keyStore, String keyStorePassword,
                                    X509Cert cert, String keyStoreRowAlias) throws Exception {
        // A missing or non-key entry under keyStoreRowAlias throws; otherwise the existing key is
        // re-stored with the new one-certificate chain and the same password rule.
        Key key = keyStore.getKey(keyStoreRowAlias, isUserPriKeyPW
                ? privateKeyPassWord.toCharArray()
                : keyStorePassword.toCharArray());
        if (key == null)
            throw new Exception("KeyStore doesn't contain key enry named ["
                    + keyStoreRowAlias + "]");
        keyStore.deleteEntry(keyStoreRowAlias);
        Certificate javaCert = convert2JavaCert(cert);
        keyStore.setKeyEntry(keyStoreRowAlias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
    }

    /**
     * 双证浏览器申请
     *
     * @param keyStorePath     keystore路径
     * @param keyStorePassword keystore密码
     * @param keyEntry         keystore 私钥和证书
     * @param keyStoreRowAlias 加密证书别名
     */
    public void saveEnvCertToKeyStore(String keyStorePath,
                                      String keyStorePassword,
                                      KeyEntry keyEntry,
                                      String keyStoreRowAlias)
            throws Exception {

        // The caller supplies both key and certificate; an existing entry under keyStoreRowAlias
        // is replaced.
        KeyStore keyStore = openKeyStore(keyStorePath, keyStorePassword);

        Key key = Parser.convertPrivateKey(keyEntry.getKey());
        //覆盖
        if (keyStore.containsAlias(keyStoreRowAlias)) {
            keyStore.deleteEntry(keyStoreRowAlias);
            MLog.i("KeyStoreManager", "alias:[" + keyStoreRowAlias + "],del success");
        }

        Certificate javaCert = convert2JavaCert(keyEntry.getCert());
        // Entry password follows isUserPriKeyPW; the store is saved with keyStorePassword.
        keyStore.setKeyEntry(keyStoreRowAlias, key, isUserPriKeyPW
                        ? privateKeyPassWord.toCharArray()
                        : keyStorePassword.toCharArray(),
                new Certificate[]{javaCert});
        FileOutputStream fous;
        if (privateFfous == null) {
            fous = new FileOutputStream(keyStorePath);
        } else {
            fous = privateFfous;
        }
        keyStore.store(fous, keyStorePassword.toCharArray());
        fous.flush();
        fous.close();
    }

    //-------------------------------------------------------SM2-----------------------------------------------

    public String genSM2P10RequestWithSoftLib(String keyStorePassword,
                                              String subject, String keyType, int keySize) throws Exception {
        // Passes an empty keystore path; with keyType SM2, genP10Request never touches the path
        // and keeps the key in softSM2Prikey.
        return this.genP10Request("JSOFT_LIB", 0, "", keyStorePassword, subject,
                keyType, keySize);

    }

    /**
     * SM2
     * SM2 申请证书soft写入私钥证书
     *
     * @param p12_filePath
     * @param cer_filePath
     * @param pwd
     * @param cert
     * @param priKey
     * @throws Exception
     */
    public void setSM2KeyCertWithSoftLib(String p12_filePath, String cer_filePath, String pwd,
                                         X509Cert cert, JKey priKey, String certalias) throws Exception {
        // An explicit alias wins; a null or empty one falls back to the certificate's public-key
        // hash, the key genP10Request used in softSM2Prikey.
        String alias = certalias;
        if (certalias == null || certalias.isEmpty()) {
            JKey AliasKey = cert.getPublicKey();
            alias = getAlias(AliasKey);
        }

        JKey priJKey = null;
        // With no key supplied, the SM2 key is taken from softSM2Prikey and RC4-decrypted with the
        // current privateKeyPassWord. It must therefore have been generated by this instance under
        // the same password.
        if (priKey == null) {
            Session session = this.openSession("JSOFT_LIB");
            String prikeyBase64 = softSM2Prikey.get(alias);
            byte[] privKeyBin = Base64.decode(prikeyBase64);

            byte[] privKey = session.decrypt(new Mechanism("RC4"), new JKey("RC4", this.privateKeyPassWord.getBytes()), privKeyBin);
            priJKey = new JKey("SM2_Private", privKey);
        } else {
            priJKey = priKey;
        }

        // The SM key file is protected with the privateKeyPassWord field.
        generateSmFile(priJKey, cert, privateKeyPassWord, p12_filePath);
        // The certificate file receives the raw DER encoding, replacing any existing file.
        generateCertFile(cer_filePath, cert.getEncoded());
    }

    /**
     * SM2
     * SM2 申请证书soft写入私钥证书
     *
     * @param p12_filePath
     * @param cer_filePath
     * @param pwd
     * @param cert
     * @param priPath
     * @throws Exception
     */
    public void setSM2KeyCertWithP7b(String p12_filePath, String cer_filePath, String pwd, X509Cert cert, String priPath)
            throws Exception {
        // The SM2 private key comes from the 3DES-protected file made by genP10RequestWithSubject
        // and is decrypted with pwd; the SM file is then protected with pwd.
        byte[] privKey = parsePriFileKey(priPath, pwd);
        JKey priJKey = new JKey("SM2_Private", privKey);
        generateSmFile(priJKey, cert, pwd, p12_filePath);
        generateCertFile(cer_filePath, cert.getEncoded());
    }

    /**
     * SM2
     * SM2 双证浏览器申请更新证书
     *
     * @param p12_filePath        签名证书存储路径
     * @param cer_filePath        签名证书路径
     * @param doublep12_filePath  加密证书存储路径
     * @param doublecer_filePath  加密证书路径
     * @param pwd
     * @param cert                签名证书
     * @param envCert             加密证书
     * @throws Exception
     */
    public void setDoubleSM2KeyCertWithSoftLibByDelay(String p12_filePath, String cer_filePath,
                                                      String doublep12_filePath, String doublecer_filePath, String pwd,
                                                      X509Cert cert, X509Cert envCert) throws Exception {
        // Alias is computed for logging and the install calls; since a key is passed explicitly,
        // the install does not look it up.
        JKey aliasKey = cert.getPublicKey();
        String alias = getAlias(aliasKey);

        // parseSMFile stores the parsed key inside SMFileTool, and getPrvKey reads it back, so
        // each parse must be followed by its getPrvKey before the next parse.
        SMFileTool.parseSMFile(p12_filePath, privateKeyPassWord);
        // Every ".p12" in the path becomes ".jit", for example "/data/u/sign.p12" becomes
        // "/data/u/sign.jit". generateSmFile then writes such paths with genAllSm2File.
        if (p12_filePath.lastIndexOf(".p12") != -1) {
            p12_filePath = p12_filePath.replace(".p12", ".jit");
        }
        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                SMFileTool.getPrvKey(), alias);

        // The encryption file is reparsed the same way and its output path rewritten to
        // ".doublejit".
        SMFileTool.parseSMFile(doublep12_filePath, privateKeyPassWord);
        if (doublep12_filePath.lastIndexOf(".p12") != -1) {
            doublep12_filePath = doublep12_filePath.replace(".p12", ".doublejit");
        }
        this.setSM2KeyCertWithSoftLib(doublep12_filePath, doublecer_filePath, pwd, envCert,
                SMFileTool.getPrvKey(), alias);
        MLog.i("setDoubleSM2KeyCertWithSoftLibByDelay", "alias:[" + alias + "],delay is success");
    }

    /**
     * SM2
     * SM2 SOFT双证
     * 双证浏览器申请更新证书随机密钥分存共享
     */
    public void setSplitDoubleSM2KeyCertWithDelay(JKey singlePrvKey, JKey doublePrvKey,
                                                  String p12_filePath, String cer_filePath,
                                                  String doublep12_filePath, String doublecer_filePath,
                                                  String pwd, X509Cert cert, X509Cert envCert)
            throws Exception {
        // Both private keys are supplied by the caller, so neither softSM2Prikey nor an existing
        // SM file is consulted.
        JKey aliasKey = cert.getPublicKey();
        String alias = getAlias(aliasKey);
        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                singlePrvKey, alias);
        this.setSM2KeyCertWithSoftLib(doublep12_filePath, doublecer_filePath, pwd, envCert,
                doublePrvKey, alias);
        MLog.i("setSplitDoubleSM2KeyCertWithDelay", "alias:[" + alias + "],delay is success");
    }

    /**
     * SM2
     * SM2 SOFT
     * 浏览器申请更新证书
     *
     * @param p12_filePath
     * @param cer_filePath
     * @param pwd
     * @param cert
     * @throws Exception
     */
    public void setSM2KeyCertWithSoftLibByDelay(String p12_filePath, String cer_filePath,
                                                String pwd, X509Cert cert) throws Exception {
        // Recovers the key from the existing SM file with privateKeyPassWord and rewrites it with
        // the new certificate, renaming ".p12" to ".jit".
        JKey aliasKey = cert.getPublicKey();
        String alias = getAlias(aliasKey);

        SMFileTool.parseSMFile(p12_filePath, privateKeyPassWord);
        if (p12_filePath.lastIndexOf(".p12") != -1) {
            p12_filePath = p12_filePath.replace(".p12", ".jit");
        }

        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                SMFileTool.getPrvKey(), alias);
        MLog.i("setSM2KeyCertWithSoftLibByDelay", "alias:[" + alias + "],delay is success");
    }

    /**
     * SM2
     * SOFT
     * 浏览器申请更新证书随机密钥分存共享
     *
     * @param p12_filePath
     * @param cer_filePath
     * @param pwd
     * @param cert
     * @throws Exception
     */
    public void setSplitSM2KeyCertByDelay(String p12_filePath, JKey prvKey, String cer_filePath,
                                          String pwd, X509Cert cert) throws Exception {
        // Caller-supplied key; only the SM key file and certificate file are written.
        JKey aliasKey = cert.getPublicKey();
        String alias = getAlias(aliasKey);
        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                prvKey, alias);
        MLog.i("setSplitSM2KeyCertByDelay", "alias:[" + alias + "],delay is success");
    }


    /**
     * SM2
     * SOFT
     * 双证
     *
     * @param p12_filePath        签名证书存储路径
     * @param cer_filePath        签名证书路径
     * @param doublep12_filePath  加密证书存储路径
     * @param doublecer_filePath  加密证书路径
     * @param pwd
     * @param cert                签名证书
     * @param envCert             加密证书
     * @param envPriKey           加密证书密钥 内部含对称密钥等信息
     * @throws Exception
     */
    public void setDoubleSM2KeyCertWithSoftLib(String p12_filePath, String cer_filePath, String doublep12_filePath,
                                               String doublecer_filePath, String pwd, X509Cert cert,
                                               X509Cert envCert, byte[] envPriKey) throws Exception {
        // envPriKey is parsed in one of two layouts, distinguished by the type of its first
        // element.
        JKey AliasKey = cert.getPublicKey();
        String alias = getAlias(AliasKey);

        byte[] encedSysKey = null;
        byte[] encedPriKey = null;
        String encType = "SM4";
        String SymmetricAlg = null;
        String asymmetricAlg = "SM2_RAW";
        //解析密钥数据
        ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(envPriKey));
        //获取密钥算法标识
        if (seq.getObjectAt(0) instanceof DERInteger) {
            MLog.i("KeyStoreManager", "....go NEW CA ENV....");
            SignedAndEnvelopedData senvData =
                    SignedAndEnvelopedData.getInstance(Parser.writeBytes2DERObj(envPriKey));
            String oid = senvData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getObjectId().getId();
            // Content cipher OID: SM4 gives SM4_ECB, SM1 is rejected, and any other OID is treated
            // as SF33_ECB.
            if (oid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                encType = "SM4";
                SymmetricAlg = "SM4_ECB";
            } else if (oid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                throw new Exception("...not support Mechanism.");
            } else {
                encType = "SF33";
                SymmetricAlg = "SF33_ECB";
            }

            // The encrypted system key comes from the first RecipientInfo, and the encrypted
            // private key from the encrypted content.
            DERSet set = (DERSet) senvData.getRecipientInfos();
            RecipientInfo info = RecipientInfo.getInstance(set.getObjectAt(0));
            encedSysKey = info.getEncryptedKey().getOctets();
            Util.hardKey2SoftPubKey(envCert.getPublicKey());
            encedPriKey = senvData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        } else {
            MLog.i("KeyStoreManager", "....go OLD CA ENV....");
            // Other layout: SEQUENCE { AlgorithmIdentifier, encrypted system key, BIT STRING, BIT
            // STRING private key }.
            AlgorithmIdentifier algo = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
            String oid = algo.getObjectId().getId();
            if (oid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                encType = "SM4";
                SymmetricAlg = "SM4_ECB";
            } else if (oid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                throw new Exception("...not support Mechanism.");
            } else {
                encType = "SF33";
                SymmetricAlg = "SF33_ECB";
            }
            // Element 1 is passed as its full DER encoding, tag and length included, while element
            // 3 contributes only its bit-string content.
            encedSysKey = Parser.writeDERObj2Bytes(seq.getObjectAt(1));
            ((DERBitString) seq.getObjectAt(2)).getBytes();
            encedPriKey = ((DERBitString) seq.getObjectAt(3)).getBytes();
        }

        MLog.i("KeyStoreManager", "encType : " + encType);
        Session session = this.openSession("JSOFT_LIB");
        // The signing key comes from softSM2Prikey under the signing certificate's alias, so
        // genSM2P10RequestWithSoftLib must have run on this instance with the same
        // privateKeyPassWord.
        String priKeyStr = this.softSM2Prikey.get(alias);
        byte[] decpriKey = Base64.decode(priKeyStr);
        byte[] privSignKey = session.decrypt(new Mechanism("RC4"), new JKey("RC4", this.privateKeyPassWord.getBytes()), decpriKey);
        JKey privSignJKey = new JKey("SM2_Private", privSignKey);
        // SM2_RAW decryption with the signing key yields the system key. The chosen ECB cipher
        // without padding then decrypts the encryption private key, which Util.getPrvKey turns
        // into a JKey.
        byte[] sysData = session.decrypt(new Mechanism(asymmetricAlg), privSignJKey, encedSysKey);
        Mechanism sysEnc = new Mechanism(SymmetricAlg);
        sysEnc.setPad(false);
        byte[] priEnckey = session.decrypt(sysEnc, new JKey(encType, sysData), encedPriKey);

        // The signing and encryption files are written in that order; a failure in the second
        // leaves the first already written.
        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                privSignJKey, alias);
        this.setSM2KeyCertWithSoftLib(doublep12_filePath, doublecer_filePath, pwd, envCert,
                Util.getPrvKey(priEnckey), alias);
        MLog.i("KeyStoreManager", "alias:[" + alias + "],is sm2 success");
    }

    /**
     * SM2 soft 双证私钥求取（P7b）
     * SM2
     * SOFT
     * 双证
     *
     * @param envPriKey           加密证书密钥 内部含对称密钥等信息
     * @param p12_filePath        签名证书存储路径
     * @param cer_filePath        签名证书路径
     * @param doublep12_filePath  加密证书存储路径
     * @param doublecer_filePath  加密证书路径
     * @param pwd                 私钥文件保护口令
     * @param cert                签名证书
     * @param envCert             加密证书
     * @param priPath             私钥文件路径
     * @throws Exception
     */
    public void setDoubleSM2KeyCertWithP7b(String p12_filePath, String cer_filePath, String doublep12_filePath,
                                           String doublecer_filePath, String pwd, X509Cert cert,
                                           X509Cert envCert, byte[] envPriKey, String priPath)
            throws Exception {
        // Same envelope parsing as setDoubleSM2KeyCertWithSoftLib; only the source of the signing
        // key differs.
        JKey AliasKey = cert.getPublicKey();
        String alias = getAlias(AliasKey);

        byte[] encedSysKey = null;
        byte[] encedPriKey = null;
        String encType = "SM4";
        String SymmetricAlg = null;
        String asymmetricAlg = "SM2_RAW";
        //解析密钥数据
        ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(envPriKey));
        //获取密钥算法标识
        if (seq.getObjectAt(0) instanceof DERInteger) {
            MLog.i("setDoubleSM2KeyCertWithP7b", "....go NEW CA ENV....");
            SignedAndEnvelopedData senvData =
                    SignedAndEnvelopedData.getInstance(Parser.writeBytes2DERObj(envPriKey));
            String oid = senvData.getEncryptedContentInfo().getContentEncryptionAlgorithm().getObjectId().getId();
            // SM4 gives SM4_ECB, SM1 throws, and any other OID is treated as SF33_ECB.
            if (oid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                encType = "SM4";
                SymmetricAlg = "SM4_ECB";
            } else if (oid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                throw new Exception("...not support Mechanism.");
            } else {
                encType = "SF33";
                SymmetricAlg = "SF33_ECB";
            }

            DERSet set = (DERSet) senvData.getRecipientInfos();
            RecipientInfo info = RecipientInfo.getInstance(set.getObjectAt(0));
            encedSysKey = info.getEncryptedKey().getOctets();
            Util.hardKey2SoftPubKey(envCert.getPublicKey());
            encedPriKey = senvData.getEncryptedContentInfo().getEncryptedContent().getOctets();
        } else {
            MLog.i("setDoubleSM2KeyCertWithP7b", "....go OLD CA ENV....");
            // Four-element layout: algorithm, encrypted system key, an unused BIT STRING, and the
            // encrypted private key.
            AlgorithmIdentifier algo = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
            String oid = algo.getObjectId().getId();
            if (oid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                encType = "SM4";
                SymmetricAlg = "SM4_ECB";
            } else if (oid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                throw new Exception("...not support Mechanism.");
            } else {
                encType = "SF33";
                SymmetricAlg = "SF33_ECB";
            }
            encedSysKey = Parser.writeDERObj2Bytes(seq.getObjectAt(1));
            ((DERBitString) seq.getObjectAt(2)).getBytes();
            encedPriKey = ((DERBitString) seq.getObjectAt(3)).getBytes();
        }

        MLog.i("setDoubleSM2KeyCertWithP7b", "encType : " + encType);
        Session session = this.openSession("JSOFT_LIB");
        // The signing key is read from the 3DES-protected file with pwd instead of from
        // softSM2Prikey.
        byte[] privSignKey = this.parsePriFileKey(priPath, pwd);
        JKey privSignJKey = new JKey("SM2_Private", privSignKey);
        // SM2_RAW decryption yields the system key, which decrypts the encryption private key
        // without padding.
        byte[] sysData = session.decrypt(new Mechanism(asymmetricAlg), privSignJKey, encedSysKey);
        Mechanism sysEnc = new Mechanism(SymmetricAlg);
        sysEnc.setPad(false);
        byte[] priEnckey = session.decrypt(sysEnc, new JKey(encType, sysData), encedPriKey);
        // Sets the field so setSM2KeyCertWithSoftLib protects both SM files with pwd. The change
        // persists and affects later calls that use privateKeyPassWord.
        this.privateKeyPassWord = pwd;
        this.setSM2KeyCertWithSoftLib(p12_filePath, cer_filePath, pwd, cert,
                privSignJKey, alias);
        this.setSM2KeyCertWithSoftLib(doublep12_filePath, doublecer_filePath, pwd, envCert,
                Util.getPrvKey(priEnckey), alias);
        MLog.i("setDoubleSM2KeyCertWithP7b", "alias:[" + alias + "],is sm2 success");
    }


    /**
     * 生成国密证书文件
     *
     * @param jprvKey      私钥
     * @param cert         证书
     * @param _password    保护口令
     * @param filePath     证书文件路径
     * @throws PKIException
     * @throws IOException
     */
    private void generateSmFile(JKey jprvKey, X509Cert cert,
                                String _password, String filePath) throws PKIException, IOException {
        // Builds the SM2 container from password, certificate and key. Paths containing ".jit" or
        // ".doublejit" go through genAllSm2File, and every other path through createsm2File.
        byte[] sm = SMFileTool.genSM2FileFromJIT(_password, cert, jprvKey);
        if (filePath.lastIndexOf(".jit") != -1) {
            SmSplitFile.genAllSm2File(sm, filePath);
        } else if (filePath.lastIndexOf(".doublejit") != -1) {
            SmSplitFile.genAllSm2File(sm, filePath);
        } else {
            SmSplitFile.createsm2File(sm, filePath);
        }

    }

    /**
     * 创建证书文件
     *
     * @param filePath 证书路径
     * @param data     证书数据
     * @throws IOException
     */
    private void generateCertFile(String filePath, byte[] data) throws IOException {
        // Overwrites the file with the given bytes.
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(data);
        fos.close();
    }


    public String genP10RequestWithSubject(String pubPath, String priPath, String pwd, String subject,
                                           String keyType, int keySize) throws Exception {
        // Creates a software key pair and writes it to files named after the public-key hash
        // instead of storing it in a KeyStore.
        Session session = this.openSession("JSOFT_LIB");
        Mechanism genKeyM = null;
        String signAlg = null;

        // Only RSA and SM2 are mapped, case-insensitively.
        if (keyType.equalsIgnoreCase("RSA")) {
            genKeyM = new Mechanism("RSA");
            signAlg = "SHA1withRSAEncryption";
        }
        if (keyType.equalsIgnoreCase("SM2")) {
            genKeyM = new Mechanism("SM2");
            signAlg = "SM3withSM2Encryption";
        }

        JCrypto.getInstance().initialize("JSOFT_LIB", null); // 默认利用JSOFT生成csr
        JKeyPair keyPair = session.generateKeyPair(genKeyM, keySize);
        JKey pubKey = keyPair.getPublicKey();
        JKey prvKey = keyPair.getPrivateKey();
        PKCS10 p10Gen = new PKCS10(session);
        byte[] p10Request = p10Gen.generateCertificationRequestData_B64(signAlg, subject, pubKey, null, prvKey);

        //通过公钥指纹，生成文件名
        String alias = getAlias(pubKey).replaceAll("/", "-");
        // Only the file-name stem of each path is replaced by the alias; directory and extension
        // are kept.
        String savePubPath = replacePath(pubPath, alias);
        String savePriPath = replacePath(priPath, alias);

        //带上密钥口令保护私钥
        byte[] pwdByte24 = create3DesByte(pwd);
        JKey encKey = new JKey("DESede", pwdByte24);
        byte[] encData = session.encrypt(new Mechanism("DESede/ECB/PKCS7Padding"),
                encKey, prvKey.getKey());
        SmSplitFile.createsm2File(encData, savePriPath);

        // The public file holds the Base64 request, a newline, then the Base64 of the
        // 3DES-encrypted Base64 request.
        byte[] p10RequestEnc = session.encrypt(new Mechanism("DESede/ECB/PKCS7Padding"), encKey, p10Request);
        byte[] p10RequestEncBase64 = Base64.encode(p10RequestEnc);
        List<byte[]> byteList = new ArrayList<byte[]>();
        byteList.add(p10Request);
        byteList.add("\n".getBytes());
        byteList.add(p10RequestEncBase64);
        createFileByByte(byteList, savePubPath);
        return new String(p10Request);
    }

    // 口令补齐为24字节的3DES密钥，不足部分填0x0a
    private byte[] create3DesByte(String pwd) {
        // Bytes come from the platform default charset. For example, "123456" gives those 6 bytes
        // followed by 18 bytes of 0x0a. A 24-byte password is used unpadded, and one longer than
        // 24 bytes makes arraycopy throw.
        byte[] pwdByte = pwd.getBytes();
        byte[] pwdByte24 = new byte[24];
        System.arraycopy(pwdByte, 0, pwdByte24, 0, pwdByte.length);
        for (int i = pwdByte.length; i < pwdByte24.length; i++) {
            pwdByte24[i] = 0x0a;
        }
        return pwdByte24;
    }

    /**
     * Concatenates the chunks in list order into the file, replacing its previous contents.
     */
    public void createFileByByte(List<byte[]> byteList, String path) throws Exception {
        File file = new File(path);
        FileOutputStream fos = new FileOutputStream(file);
        for (byte[] line : byteList) {
            fos.write(line);
        }
        fos.close();

    }

    private String replacePath(String path, String alias) {
        // The stem lies between the last "/" and the last "."; "/sd/keys/user.pri" with alias
        // "Ab-c=" gives "/sd/keys/Ab-c=.pri". A path with no "." after its last "/" makes
        // substring throw.
        String fileName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
        return path.substring(0, path.lastIndexOf("/") + 1) + alias
                + path.substring(path.lastIndexOf("/") + 1 + fileName.length());
    }

    private Key parsePriKey(String priPath, String pwd) throws Exception {
        // The whole file is read with one read call into a buffer sized from the file length.
        RandomAccessFile f = new RandomAccessFile(priPath, "r");
        byte[] enckey = new byte[(int) f.length()];
        f.read(enckey);
        f.close();
        JKey encsysKey = new JKey();
        byte[] pwdByte24 = create3DesByte(pwd);
        encsysKey.setKey(pwdByte24);
        encsysKey.setKeyType("DESede");
        Session session = this.openSession("JSOFT_LIB");
        // Decrypts with the padded-password 3DES key. A null result throws; the plaintext is then
        // treated as an RSA private key and converted to a Java key.
        byte[] prikey = session.decrypt(new Mechanism("DESede/ECB/PKCS7Padding"), encsysKey, enckey);
        if (prikey == null) {
            throw new Exception("私钥解析错误");
        }
        JKey jPrvKey = new JKey("RSA_Private", prikey);
        return Parser.convertPrivateKey(jPrvKey);
    }

    private byte[] parsePriFileKey(String priPath, String pwd) throws Exception {
        // Same decryption as parsePriKey, but it returns the raw key bytes so SM2 callers can
        // label them SM2_Private.
        RandomAccessFile f = new RandomAccessFile(priPath, "r");
        byte[] enckey = new byte[(int) f.length()];
        f.read(enckey);
        f.close();
        JKey encsysKey = new JKey();
        byte[] pwdByte24 = create3DesByte(pwd);
        encsysKey.setKey(pwdByte24);
        encsysKey.setKeyType("DESede");
        Session session = this.openSession("JSOFT_LIB");
        byte[] prikey = session.decrypt(new Mechanism("DESede/ECB/PKCS7Padding"), encsysKey, enckey);
        if (prikey == null) {
            throw new Exception("私钥解析错误");
        }
        return prikey;
    }


}
