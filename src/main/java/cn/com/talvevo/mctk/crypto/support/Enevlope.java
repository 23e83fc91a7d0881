/*
 * Public-key envelope operations for a client. Most methods pass their arguments unchanged to the
 * EnevlopeManager held by the base class. The two combined stream methods also use a
 * SysCryptoManager. inEnevlope2flowEncrypt makes a mechanism and key, wraps the key for the given
 * certificates, then encrypts the stream with that key and returns only the envelope bytes.
 * openEnevlope2flowDecrypt opens an envelope to get a mechanism first, then decrypts the stream
 * with it. setHandler gives the same handler to both managers.
 */
package cn.com.talvevo.mctk.crypto.support;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.common.support.PNXClientSupport;
import cn.com.talvevo.mctk.crypto.constant.CryptoExceptionCodeDec;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.manager.EnevlopeManager;
import cn.com.talvevo.mctk.crypto.manager.SysCryptoManager;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public class Enevlope extends PNXClientSupport<EnevlopeManager> implements
        Serializable {
    
    /**
     * Second manager, used only by setHandler and the two combined stream methods. It is set once
     * in the constructor and never replaced.
     */
    private SysCryptoManager sysCryptoManager;

    public Enevlope() {
        super (new EnevlopeManager ());
        sysCryptoManager = new SysCryptoManager();
    }

    /**
     * The handler goes to both managers. Setting it on pnxManager alone would not reach
     * sysCryptoManager, which does the symmetric half of the combined methods.
     */
    public void setHandler (ICryptoHandler handler) {
        pnxManager.setHandler (handler);
        sysCryptoManager.setHandler (handler);
    }

    public byte[] getEncCertByte (String certAlias) throws Exception {
        // Wraps the single alias in a one-element array because the manager's method takes an
        // array of aliases.
        String[] certAliases = new String[] {certAlias};
        return pnxManager.getEncCertByte (certAliases);
    }

    public byte[] encrypt (String plainData, String[] certs,
            String symmetricsEncryptAlgMark) throws Exception {
        return pnxManager
                .encrypt (plainData, certs, symmetricsEncryptAlgMark);
    }
    
	public byte[] encryptByPubkey (byte[] plainData, List<byte[]> certB64s, String algMark) throws Exception {
		return pnxManager.encryptByPubkey (plainData, certB64s, algMark);
	}

	public byte[] encryptByTSP (byte[] srcData, byte[] certB64) throws Exception {
		return pnxManager.encryptByTSP (srcData, certB64);
	}

	public byte[] decryptWithPrivKey (byte[] resultData, String certAlias, String certPwd) throws Exception {
		return pnxManager.decryptWithPrivKey (resultData, certAlias, certPwd);
	}

    public byte[] signAndEncP7 (String certAlias, String certPwd,
            List<byte[]> otherEncCerts, String signAlgMark,
            String symmAlgMark, String certId, byte[] srcData) throws Exception {
        return pnxManager.signAndEncP7 (certAlias,
                certPwd, otherEncCerts, signAlgMark, symmAlgMark, certId, srcData);
    }

    public byte[] decrypt (byte[] resultData, String certAlias,
            String certPwd) throws Exception {
        return pnxManager.open_enevlope(resultData, certAlias, certPwd);
    }
    
    public byte[] encryptByCert(String plainData, String[] base64EnDerCerts, String symmAlgMark) throws Exception{
        return pnxManager.encryptByCert(plainData, base64EnDerCerts, symmAlgMark);
    }

    public long flowEncrypt(InputStream sourceData, List<byte[]> encCerts, SysAlgEnum sysAlgmark, OutputStream out) throws PNXCryptoException{
        return pnxManager.flowEncrypt(sourceData, encCerts, sysAlgmark, out);
    }

    public long flowDecrypt(InputStream resultData, OutputStream out,
            String certAlias, String certPwd) throws PNXCryptoException {
        return pnxManager.flowDecrypt(resultData, out, certAlias, certPwd);
    }

    public byte[] inEnevlope2flowEncrypt(List<byte[]> encCerts, SysAlgEnum sysAlgmark,
            InputStream sourceData, OutputStream out) throws PNXCryptoException {
        // Step one builds a new mechanism and key for sysAlgmark. Its raw key bytes are what the
        // envelope step wraps for the certificates in encCerts.
        Mechanism2Key m2k = sysCryptoManager.createMechanism2Key(sysAlgmark);
        try {
            // Any exception here is logged and rethrown as C0200032. Since this happens before
            // flowEncrypt, no source data is read and nothing is written to out if wrapping fails.
            Mechanism2Key envlopeM2k = pnxManager.inEnvlope (m2k.getjKey ().getKey (), encCerts, 
                    sysAlgmark);
            // 采用数字信封返回的算法机制与信封数据
            m2k.setMech (envlopeM2k.getMech () );
            // m2k keeps its own key object; only the mechanism and envelope bytes come from the
            // envelope result.
            m2k.setEnevlopeData (envlopeM2k.getEnevlopeData ());
        } catch (Exception e) {
            MLog.e("inEnevlope2flowEncrypt", "Exception", e);
            throw new PNXCryptoException("C0200032", e);
        }
        try {
            // Step two encrypts the stream with the original key and the mechanism taken from the
            // envelope. Only a PKIException is mapped here, to C0200029.
            sysCryptoManager.flowEncrypt(sourceData, m2k.getMech(), m2k.getjKey (), out);
        } catch (PKIException e) {
            MLog.e("inEnevlope2flowEncrypt", "PKIException", e);
            throw new PNXCryptoException("C0200029", e);
        }
        // Returns the envelope bytes rather than a byte count. The ciphertext itself has already
        // gone to out.
        return m2k.getEnevlopeData();
    }

    public long openEnevlope2flowDecrypt(byte[] resultData, String certAlias,
            String certPwd, InputStream encryptedData, OutputStream out)
            throws PNXCryptoException {
        Mechanism2Key m2k;
        try {
            // Opening the envelope yields the mechanism and the data that flowDecrypt takes with
            // it. Any Throwable here, Errors included, becomes C0200033 before encryptedData is
            // read.
            m2k = pnxManager.openEnevlope2Mechan(resultData, certAlias, certPwd);
        } catch (Throwable e) {
            MLog.e("openEnevlope2flowDecrypt", "Throwable", e);
            throw new PNXCryptoException("C0200033", e);
        }
        try {
            // Returns the long that sysCryptoManager.flowDecrypt reports. A PKIException during
            // streaming becomes C0200030.
            return sysCryptoManager.flowDecrypt(encryptedData, m2k.getEnevlopeData(), m2k.getMech (), out);
        } catch (PKIException e) {
            MLog.e("openEnevlope2flowDecrypt", "PKIException", e);
            throw new PNXCryptoException("C0200030", e);
        } 
    }

	/**
	 * Overrides the base-class hook that turns an error code, such as C0200032 above, into its
	 * text via CryptoExceptionCodeDec.
	 */
	@Override
	protected String getErrorInfo(String errCode) {
		return CryptoExceptionCodeDec.getDec(errCode);
	}
}
