/*
 * Signs data with a private key and verifies signatures with a certificate's public key, and also
 * offers a digest helper. Each sign call and each alias-based verify call first finds the key
 * entry for the alias: a .p12 file built from the alias, otherwise an SM2 split file, otherwise
 * the injected crypto handler's store. The handler set through `setHandler` supplies the session.
 * For a `HardHandler`, verify and digest switch to its software-library session, while signing
 * keeps the handler's own session. `digestAlg` is mapped by `convertAlg` to a mechanism name, and
 * each successful verification records the signer's certificate details.
 */
package cn.com.talvevo.mctk.crypto.manager;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.constant.DigestEnum;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.util.List;

public class PKCS1SignerManager extends BaseManager {

    private static final long serialVersionUID = 2789722242009262725L;
    private String TAG = this.getClass().getSimpleName();

    /**
     * Holds issuer, serial, subject and validity of the certificate from the last verification
     * that returned true. A failed verification leaves it unchanged, and it stays null until the
     * first success.
     */
    private CertEntry certEntry = null;

    /**
     * Short digest name read by every sign and verify call through `convertAlg`. Only SHA1,
     * SHA256, MD5 and SM3 (any case) are accepted. The verify paths trim it first, while the
     * signing paths do not.
     */
    public String digestAlg;

    /**
     * Password used to open a key entry. Each sign or verify call replaces a null or empty value
     * with the built-in default and stores it back here, so later calls see the default too.
     */
    public String certPwd;

    /**
     * Must be set through `setHandler` before `sign`, `verify` or `digest`. It provides the key
     * store fallback, the key list and the session.
     */
    private ICryptoHandler cryptoHandler = null;

    public PKCS1SignerManager() {
        // SHA1 maps through `convertAlg` to SHA1withRSAEncryption, so a default-built manager
        // signs with that mechanism.
        this.digestAlg = "SHA1";
    }

    public PKCS1SignerManager(PnxContext context, String bind, String digestAlg) {
        // This constructor stores only the digest name.
        this.digestAlg = digestAlg;
    }

    public void setHandler(ICryptoHandler handler) {
        this.cryptoHandler = handler;
    }


    /**
     * Signs `plainData` with the private key found for `certAilas`. Null data fails before any
     * file lookup, and a lookup that yields no entry fails with C0200004.
     */
    public byte[] sign(byte[] plainData, String certAilas) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            // 默认key库密码
            this.certPwd = "jitbks";
        }

        KeyEntry keyEntry = null;
        try {
            // A .p12 file named from the alias takes priority over an SM2 split file, and both
            // take priority over the handler's own store. The file loaders also receive the
            // inherited `context` and `bind`.
            String p12filePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
            boolean isP12Exists = CertFileUtil.isFileExist(p12filePath);
            if (isP12Exists) {
                keyEntry = CertFileUtil.loadSM2KeyEntry(this.certPwd, p12filePath, context, bind);
            } else {
                boolean isSM2SplitFileExists = CertFileUtil.isSm2SplitFileExists(certAilas);
                if (isSM2SplitFileExists) {
                    keyEntry = CertFileUtil.loadSM2SplitFile(certAilas, this.certPwd, context, bind);
                } else {
                    keyEntry = this.cryptoHandler.getKeyEntry(certAilas, this.certPwd);
                }
            }
        } catch (PNXClientException e) {
            // Client errors keep their own code and description. Any other failure, including a
            // NullPointerException from an unset handler in the fallback branch, becomes C0200019.
            MLog.e("sign", "PNXClientException", e);
            throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("sign", "Exception", e);
            throw new PNXCryptoException("C0200019");
        }

        if (keyEntry == null || keyEntry.equals("")) {
            MLog.e("sign", "keyEntry is null");
            throw new PNXCryptoException("C0200004");
        }
        return this.signResult(keyEntry, plainData);
    }

    /**
     * Same lookup as the two-argument `sign`, except that `isHash` is forwarded to the mechanism
     * through `setVerifyHash` when signing.
     */
    public byte[] sign(byte[] plainData, String certAilas, boolean isHash) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            // 默认key库密码
            this.certPwd = "jitbks";
        }

        KeyEntry keyEntry = null;
        try {
            String p12filePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
            boolean isP12Exists = CertFileUtil.isFileExist(p12filePath);
            if (isP12Exists) {
                keyEntry = CertFileUtil.loadSM2KeyEntry(this.certPwd, p12filePath, context, bind);
            } else {
                boolean isSM2SplitFileExists = CertFileUtil.isSm2SplitFileExists(certAilas);
                if (isSM2SplitFileExists) {
                    keyEntry = CertFileUtil.loadSM2SplitFile(certAilas, this.certPwd, context, bind);
                } else {
                    keyEntry = this.cryptoHandler.getKeyEntry(certAilas, this.certPwd);
                }
            }
        } catch (PNXClientException e) {
            MLog.e("sign", "PNXClientException", e);
            throw new PNXCryptoException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("sign", "Exception", e);
            throw new PNXCryptoException("C0200019");
        }

        if (keyEntry == null || keyEntry.equals("")) {
            MLog.e("sign", "keyEntry is null");
            throw new PNXCryptoException("C0200004");
        }
        return this.signResult(keyEntry, plainData, isHash);
    }

    /**
     * Builds an entry holding only the certificate returned by `SMFileTool.getCert()`; neither
     * `pwd` nor `p12filePath` is read.
     */
    private KeyEntry loadSM2CertEntry(String pwd, String p12filePath) throws PNXCryptoException {

        KeyEntry keyEntry = new KeyEntry();
        keyEntry.setCert(SMFileTool.getCert());

        return keyEntry;
    }


    /**
     * Signs with the first key entry the handler lists, re-fetched through `getKeyEntry` by that
     * entry's alias and `certPwd`. No .p12 or split-file lookup happens on this path.
     */
    public byte[] sign(byte[] plainData) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            // 默认key库密码
            this.certPwd = "jitbks";
        }
        KeyEntry keyEntry = null;
        try {

            List<KeyEntry> keyEntryList = cryptoHandler.getKeyEntryList();

            // An empty list fails with C0200004. A null list raises a NullPointerException, which
            // the generic catch below turns into C0200019.
            if (keyEntryList.isEmpty()) {
                throw new PNXCryptoException("C0200004");
            }
            keyEntry = this.cryptoHandler.getKeyEntry(keyEntryList.get(0).getAilas(), this.certPwd);
        } catch (PNXCryptoException e) {
            // Rethrown as is, so the empty-list code is not replaced by the generic C0200019.
            MLog.e("sign", "PNXCryptoException", e);
            throw e;
        } catch (Exception e) {
            MLog.e("sign", "Exception", e);
            throw new PNXCryptoException("C0200019");
        }

        return this.signResult(keyEntry, plainData);
    }

    /**
     * Takes the session from the handler itself, even for a `HardHandler`, unlike the verify and
     * digest paths. `digestAlg` is not trimmed here, so " SHA1" fails in `convertAlg` with
     * C0200017, while `verify` would accept it.
     */
    private byte[] signResult(KeyEntry keyEntry, byte[] plainData) throws PNXCryptoException {

        if (keyEntry == null || keyEntry.equals("")) {
            throw new PNXCryptoException("C0200019");
        }
        Session session;
        try {
            // A session failure maps to C0200005 before the digest setting is even checked.
            session = this.cryptoHandler.getSession();
        } catch (PKIException e) {
            MLog.e("signResult", "PKIException", e);
            throw new PNXCryptoException("C0200005");
        }

        if (TextUtils.isEmpty(digestAlg)) {
            throw new PNXCryptoException("C0200014");
        } else {
            String alg = convertAlg(this.digestAlg);
            Mechanism mechanism = new Mechanism(alg);
            try {

                // Signs with the entry's private key; a library failure becomes C0200012 with the
                // cause attached.
                byte[] p1SignData = session.sign(mechanism, keyEntry.getKey(), plainData);
                return p1SignData;
            } catch (PKIException e) {
                MLog.e("signResult", "PKIException", e);
                throw new PNXCryptoException("C0200012", e);
            }
        }
    }

    /**
     * Identical to the two-argument `signResult`, except that `isHash` is set on the mechanism
     * before signing.
     */
    private byte[] signResult(KeyEntry keyEntry, byte[] plainData, boolean isHash) throws PNXCryptoException {

        if (keyEntry == null || keyEntry.equals("")) {
            throw new PNXCryptoException("C0200019");
        }
        Session session;
        try {
            session = this.cryptoHandler.getSession();
        } catch (PKIException e) {
            MLog.e("signResult", "PKIException", e);
            throw new PNXCryptoException("C0200005");
        }

        if (TextUtils.isEmpty(digestAlg)) {
            throw new PNXCryptoException("C0200014");
        } else {
            String alg = convertAlg(this.digestAlg);
            Mechanism mechanism = new Mechanism(alg);
            mechanism.setVerifyHash(isHash);
            try {
                byte[] p1SignData = session.sign(mechanism, keyEntry.getKey(), plainData);
                return p1SignData;
            } catch (PKIException e) {
                MLog.e("signResult", "PKIException", e);
                throw new PNXCryptoException("C0200012", e);
            }
        }
    }

    /**
     * Checks `signedData` against `plainData` using the public key of the certificate found for
     * `certAilas`. It either returns true or throws: a false result from the library still ends in
     * C0200016, so callers never receive false.
     */
    public boolean verify(byte[] plainData, byte[] signedData, String certAilas) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            this.certPwd = "jitbks";
        }

        KeyEntry keyEntry = null;
        try {
            // For both .p12 and split files, only the certificate is fetched by alias, without the
            // password. `certPwd` matters only in the handler fallback.
            String p12filePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
            boolean isP12Exists = CertFileUtil.isFileExist(p12filePath);
            if (isP12Exists) {
                keyEntry = CertFileUtil.getSm2CertEntry(certAilas);
            } else {
                boolean isSM2SplitFileExists = CertFileUtil.isSm2SplitFileExists(certAilas);
                if (isSM2SplitFileExists) {
                    keyEntry = CertFileUtil.getSm2CertEntry(certAilas);
                } else {
                    keyEntry = this.cryptoHandler.getKeyEntry(certAilas, this.certPwd);
                }
            }
        } catch (Exception e) {
            // Unlike `sign`, every lookup failure here becomes C0200019, client errors included.
            MLog.e("verify", "Exception", e);
            throw new PNXCryptoException("C0200019");
        }

        if (keyEntry == null || keyEntry.equals("")) {
            MLog.e("verify", "keyEntry is null");
            throw new PNXCryptoException("C0200004");
        }


        Session session = null;

        // A `HardHandler` verifies on the software-library session from `getSoftSession` rather
        // than the card's session; any other handler supplies its own session.
        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("verify", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e) {
                MLog.e("verify", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        }


        boolean rv = false;
        if (digestAlg == null || digestAlg.equals("")) {
            throw new PNXCryptoException("C0200014");
        }
        // Trimmed before mapping, so " sha256 " becomes SHA256withRSAEncryption.
        String alg = convertAlg(this.digestAlg.trim());
        X509Cert x509Cert = keyEntry.getCert();
        try {
            rv = session.verifySign(new Mechanism(alg), x509Cert.getPublicKey(), plainData, signedData);
            // Certificate details are copied into a fresh `CertEntry` only on success, for
            // `getCertEntry` to return.
            if (rv) {
                this.certEntry = new CertEntry();
                this.certEntry.setIssuer(x509Cert.getIssuer());
                this.certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
                this.certEntry.setSubject(x509Cert.getSubject());
                this.certEntry.setNotBefore(x509Cert.getNotBefore());
                this.certEntry.setNotAfter(x509Cert.getNotAfter());
            }

        } catch (PKIException e) {
            MLog.e("verify", "PKIException", e);
            throw new PNXCryptoException("C0200016", e);
        }
        // Turns a plain false into the same code as a library failure, but without a cause
        // attached.
        if (!rv) {
            throw new PNXCryptoException("C0200016");
        }
        return rv;
    }

    /**
     * Same as the three-argument `verify`, with `isHash` forwarded through `setVerifyHash` on the
     * mechanism.
     */
    public boolean verify(byte[] plainData, byte[] signedData, String certAilas, boolean isHash) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            this.certPwd = "jitbks";
        }

        KeyEntry keyEntry = null;
        try {
            String p12filePath = CertFileUtil.buildFilePathByChdir(certAilas, ".p12");
            boolean isP12Exists = CertFileUtil.isFileExist(p12filePath);
            if (isP12Exists) {
                keyEntry = CertFileUtil.getSm2CertEntry(certAilas);
            } else {
                boolean isSM2SplitFileExists = CertFileUtil.isSm2SplitFileExists(certAilas);
                if (isSM2SplitFileExists) {
                    keyEntry = CertFileUtil.getSm2CertEntry(certAilas);
                } else {
                    keyEntry = this.cryptoHandler.getKeyEntry(certAilas, this.certPwd);
                }
            }
        } catch (Exception e) {
            MLog.e("verify", "Exception", e);
            throw new PNXCryptoException("C0200019");
        }

        if (keyEntry == null || keyEntry.equals("")) {
            MLog.e("verify", "keyEntry is null");
            throw new PNXCryptoException("C0200004");
        }


        Session session = null;

        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("verify", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e) {
                MLog.e("verify", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        }


        boolean rv = false;
        if (digestAlg == null || digestAlg.equals("")) {
            throw new PNXCryptoException("C0200014");
        }
        String alg = convertAlg(this.digestAlg.trim());
        X509Cert x509Cert = keyEntry.getCert();
        try {
            Mechanism mechanism = new Mechanism(alg);
            mechanism.setVerifyHash(isHash);
            rv = session.verifySign(mechanism, x509Cert.getPublicKey(), plainData, signedData);
            if (rv) {
                this.certEntry = new CertEntry();
                this.certEntry.setIssuer(x509Cert.getIssuer());
                this.certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
                this.certEntry.setSubject(x509Cert.getSubject());
                this.certEntry.setNotBefore(x509Cert.getNotBefore());
                this.certEntry.setNotAfter(x509Cert.getNotAfter());
            }

        } catch (PKIException e) {
            MLog.e("verify", "PKIException", e);
            throw new PNXCryptoException("C0200016", e);
        }
        if (!rv) {
            throw new PNXCryptoException("C0200016");
        }
        return rv;
    }

    /**
     * Verifies against a certificate passed as bytes rather than found by alias, so no key lookup
     * takes place. The certificate is built outside the try, so an exception from parsing it
     * reaches the caller unchanged instead of becoming C0200016.
     */
    public boolean verifyByPubkey(byte[] plainData, byte[] signedData, byte[] certB64) throws PNXCryptoException, PKIException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            this.certPwd = "jitbks";
        }
        Session session = null;
        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                //用未受硬卡保护的session校验
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("verifyByPubkey", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e1) {
                MLog.e("verifyByPubkey", "PKIException", e1);
                throw new PNXCryptoException("C0200005", e1);
            }
        }

        boolean rv = false;
        if (digestAlg == null || digestAlg.equals("")) {
            throw new PNXCryptoException("C0200014");
        }
        String alg = convertAlg(this.digestAlg.trim());
        X509Cert x509Cert = new X509Cert(certB64);
        try {
            rv = session.verifySign(new Mechanism(alg), x509Cert.getPublicKey(), plainData, signedData);
            if (rv) {
                this.certEntry = new CertEntry();
                this.certEntry.setIssuer(x509Cert.getIssuer());
                this.certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
                this.certEntry.setSubject(x509Cert.getSubject());
                this.certEntry.setNotBefore(x509Cert.getNotBefore());
                this.certEntry.setNotAfter(x509Cert.getNotAfter());
            }
        } catch (PKIException e) {
            MLog.e("verifyByPubkey", "PKIException", e);
            throw new PNXCryptoException("C0200016", e);
        }

        if (!rv) {
            throw new PNXCryptoException("C0200016");
        }
        return rv;
    }

    /**
     * Same flow as `verifyByPubkey`, except that the certificate is built inside the try, so a
     * `PKIException` while building it is reported as C0200016 with the cause.
     */
    public boolean verifyByCert(byte[] plainData, byte[] signedData, byte[] cert) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            this.certPwd = "jitbks";
        }
        Session session = null;
        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("verifyByCert", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e1) {
                MLog.e("verifyByCert", "PKIException", e1);
                throw new PNXCryptoException("C0200005", e1);
            }
        }
        boolean rv = false;
        if (digestAlg == null || digestAlg.equals("")) {
            throw new PNXCryptoException("C0200014");
        }
        String alg = convertAlg(this.digestAlg.trim());
        try {
            X509Cert x509Cert = new X509Cert(cert);
            rv = session.verifySign(new Mechanism(alg), x509Cert.getPublicKey(), plainData, signedData);
            if (rv) {
                this.certEntry = new CertEntry();
                this.certEntry.setIssuer(x509Cert.getIssuer());
                this.certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
                this.certEntry.setSubject(x509Cert.getSubject());
                this.certEntry.setNotBefore(x509Cert.getNotBefore());
                this.certEntry.setNotAfter(x509Cert.getNotAfter());
            }
        } catch (PKIException e) {
            MLog.e("verifyByCert", "PKIException", e);
            throw new PNXCryptoException("C0200016", e);
        }
        if (!rv) {
            throw new PNXCryptoException("C0200016");
        }
        return rv;
    }

    /**
     * `verifyByCert` with `isHash` forwarded to the mechanism through `setVerifyHash`.
     */
    public boolean verifyByCert(byte[] plainData, byte[] signedData, byte[] cert, boolean isHash) throws PNXCryptoException {

        if (plainData == null) {
            throw new PNXCryptoException("C0200013");
        }
        if (this.certPwd == null || this.certPwd.equals("")) {
            this.certPwd = "jitbks";
        }
        Session session = null;
        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("verifyByCert", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e1) {
                MLog.e("verifyByCert", "PKIException", e1);
                throw new PNXCryptoException("C0200005", e1);
            }
        }
        boolean rv = false;
        if (digestAlg == null || digestAlg.equals("")) {
            throw new PNXCryptoException("C0200014");
        }
        String alg = convertAlg(this.digestAlg.trim());
        try {
            X509Cert x509Cert = new X509Cert(cert);
            Mechanism mechanism = new Mechanism(alg);
            mechanism.setVerifyHash(isHash);
            rv = session.verifySign(mechanism, x509Cert.getPublicKey(), plainData, signedData);
            if (rv) {
                this.certEntry = new CertEntry();
                this.certEntry.setIssuer(x509Cert.getIssuer());
                this.certEntry.setStringSerialNumber(x509Cert.getStringSerialNumber());
                this.certEntry.setSubject(x509Cert.getSubject());
                this.certEntry.setNotBefore(x509Cert.getNotBefore());
                this.certEntry.setNotAfter(x509Cert.getNotAfter());
            }
        } catch (PKIException e) {
            MLog.e("verifyByCert", "PKIException", e);
            throw new PNXCryptoException("C0200016", e);
        }
        if (!rv) {
            throw new PNXCryptoException("C0200016");
        }
        return rv;
    }

    /**
     * Hashes `src` with the algorithm named by the `DigestEnum` value directly, bypassing
     * `digestAlg` and `convertAlg`. The session is chosen as in `verify`, and a library failure
     * becomes C0200017.
     */
    public byte[] digest(DigestEnum de, byte[] src) throws PNXCryptoException {

        Session session = null;
        Mechanism mechanism = new Mechanism(de.getDigest());
        if (cryptoHandler instanceof HardHandler) {
            HardHandler hardHandler = (HardHandler) this.cryptoHandler;
            try {
                session = hardHandler.getSoftSession();
            } catch (PKIException e) {
                MLog.e("digest", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        } else {
            try {
                session = this.cryptoHandler.getSession();
            } catch (PKIException e) {
                MLog.e("digest", "PKIException", e);
                throw new PNXCryptoException("C0200005", e);
            }
        }
        try {
            byte[] digest = session.digest(mechanism, src);
            return digest;
        } catch (PKIException e) {
            MLog.e("digest", "PKIException", e);
            throw new PNXCryptoException("C0200017", e);
        }
    }

    /**
     * Maps a short digest name, ignoring case, to a signature mechanism name: SHA1, SHA256 and MD5
     * pair with RSA, and SM3 pairs with SM2. Anything else, for example "SHA512", throws C0200017,
     * so the empty starting value is never returned.
     */
    private String convertAlg(String alg) throws PNXCryptoException {

        String result = "";
        if (alg.equalsIgnoreCase("SHA1")) {
            result = "SHA1withRSAEncryption";
        } else if (alg.equalsIgnoreCase("SHA256")) {
            result = "SHA256withRSAEncryption";
        } else if (alg.equalsIgnoreCase("MD5")) {
            result = "MD5withRSAEncryption";
        } else if (alg.equalsIgnoreCase("SM3")) {
            result = "SM3withSM2Encryption";
        } else {
            throw new PNXCryptoException("C0200017");
        }
        return result;

    }

    /**
     * @return the certEntry
     */
    public CertEntry getCertEntry() {
        // Null until a verification succeeds; after that it reflects the latest success.
        return certEntry;
    }

    /**
     * @param digestAlg the digestAlg to set
     */
    public void setDigestAlg(String digestAlg) {
        // Takes effect on the next sign or verify call; `digest` does not read it.
        this.digestAlg = digestAlg;
    }
}
