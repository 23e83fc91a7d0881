package cn.com.talvevo.mctk.cert.manager;

import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.util.TextUtils;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class CertManager extends BaseManager {

    private String TAG = this.getClass().getSimpleName();
	ICertHandler certHandler = null;

    /**
     * Builds a P10 for the stored certificate whose alias matches. UPDATE uses the
     * credential-based builders. Other types reuse the existing key entry and also write the P10
     * to a .hardpub file named by CKID. Key types other than SM2 and RSA are rejected with
     * C0100114.
     */
    public String getP10Byalias(P10Enum p10Type,String alias, String pwd) throws PNXCertException {
        P10RequestData p10Data = null;
        CertEntry cert = null;
        try {
            //遍历证书列表，
            List<CertEntry> certlist = getCertList();
            // An empty list and an unmatched alias both report C0100002.
            if (certlist == null || certlist.size() == 0) {
                throw new PNXCertException("C0100002", "证书为空");
            }
            for (CertEntry tcert : certlist) {
                if( TextUtils.equals(alias,tcert.getAilas()) ){
                    cert =tcert;
                    break;
                }
            }
            if( cert == null ){
                throw new PNXCertException("C0100002", "没有匹配的证书");
            }
            certHandler.setPrivateKeyPassWord(pwd);
            if(TextUtils.equals("SM2",cert.getKeyType())){
                if( p10Type == P10Enum.UPDATE){
                    return getSM2P10WitchCredential(cert.getSubject(),pwd);
                }else {
                    KeyEntry keyentry = certHandler.getSm2KeyEntry(alias, pwd);
                    Session session = certHandler.getSession();
                    p10Data = getOldSM2P10BySubject(cert.getSubject(),session, keyentry);
                    createTmpFile(p10Data);
                    return p10Data.getP10Request();
                }
            }
            else if(TextUtils.equals("RSA",cert.getKeyType())){
                KeyEntry keyentry = certHandler.getKeyEntry(alias, pwd);
                if( p10Type == P10Enum.UPDATE){
                    // The new RSA request keeps the old key length, which is read from the
                    // certificate's modulus.
                    return getRsaP10WitchCredential(cert.getSubject(),pwd,getCertPubKeyLen(keyentry));
                }else {
                    p10Data = genOldRSAP10BySubject(cert.getSubject(), keyentry);
                    createTmpFile(p10Data);
                    return p10Data.getP10Request();
                }
            }else {
                throw new PNXCertException("C0100114", "证书非法");
            }
        } catch (PNXCertException pe) {
            MLog.e(TAG, "getP10Byalias", pe);
            throw pe;
        } catch (PKIException ie) {
            MLog.e(TAG, "getP10Byalias", ie);
            // PKIException and other failures are rewrapped as C0100002 with only the message
            // kept.
            throw new PNXCertException("C0100002", ie.getMessage());
        } catch (Exception e) {
            MLog.e(TAG, "getP10Byalias", e);
            throw new PNXCertException("C0100002", e.getMessage());
        }
    }

    public void importCertByAlias(String alias,
                                  String pwd,
                                  String p7b,
                                  String doublep7b,
                                  String doubleEncryptedPrivateKey,
                                  String sessionKeyAlg,
                                  String doubleEncryptedSessionKey)
            throws PNXCertException{
        CertEntry cert = null;
        try {
            //遍历证书列表，
            List<CertEntry> certlist = getCertList();
            if (certlist == null || certlist.size() == 0) {
                throw new PNXCertException("C0100002", "证书为空");
            }
            for (CertEntry tcert : certlist) {
                if( TextUtils.equals(alias,tcert.getAilas()) ){
                    cert =tcert;
                    break;
                }
            }
            if( cert == null ){
                throw new PNXCertException("C0100002", "没有匹配的证书");
            }
            // This must be evaluated before the import. If no certificate in the new P7B has the
            // same public-key alias as the stored one, the old entry under this alias is deleted
            // once the import succeeds.
            boolean hasCert = hasCertInP7b(cert,p7b);
            importCertWithP7b(cert.getKeyType(),pwd,p7b,doublep7b,doubleEncryptedPrivateKey,sessionKeyAlg,doubleEncryptedSessionKey);
            if( !hasCert ){
                deleteCert(alias);
                MLog.e(TAG,String.format("%s del success.", alias));
            }
        } catch (PNXCertException pe) {
            MLog.e(TAG, "importCertByAlias", pe);
            throw pe;
        } catch (Exception e) {
            MLog.e(TAG, "importCertByAlias", e);
            throw new PNXCertException("C0100002", e.getMessage());
        }
    }

    private boolean hasCertInP7b(CertEntry certEntry,String p7b)
            throws PKIException,PNXCertException{
        P7B p7BParser = new P7B();
        X509Cert x509Cert = new X509Cert(certEntry.getBase64Cert().getBytes());
        X509Cert[] certs = p7BParser.parseP7b(p7b.getBytes());
        if( certs != null && certs.length>0 ){
            for (X509Cert cert:certs) {
                // Certificates are matched by the alias derived from their public keys, not by
                // subject or serial number.
                if( TextUtils.equals(getAlias(x509Cert.getPublicKey()),getAlias(cert.getPublicKey())) ){
                    MLog.i("importCert",String.format("%s .has", x509Cert.getSubject()));
                    return true;
                }
            }//end for
        }
        MLog.i("importCert",String.format("%s .no has", x509Cert.getSubject()));
        return false;
    }

    /**
     * The file content is the P10 request text as bytes, and the path is derived from the
     * request's CKID.
     */
    private void createTmpFile(P10RequestData p10RequestData) throws IOException {
        String pubPath = CertFileUtil.buildFilePathByChdir(p10RequestData.getCKID(),".hardpub");
        SmSplitFile.createsm2File(p10RequestData.getP10Request().getBytes() , pubPath );
    }

    /**
     * 取出证书公钥中的模数并计算其长度
     * @return RSA密钥的bit长度
     * @throws PNXCertException
     */
    private int getCertPubKeyLen(KeyEntry keyentry) throws PNXCertException {
        // For RSA the public key bits are a DER SEQUENCE of modulus then exponent, so element 0 is
        // the modulus. Its bitLength gives the key size: a 257-byte INTEGER with a leading 0x00
        // sign byte yields 2048.
        byte[] bytes = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        ASN1Sequence seq = null;
        try {
            seq = DERSequence.getInstance(Parser.writeBytes2DERObj(bytes));
        } catch (PKIException e) {
            MLog.e(TAG, "getCertPubKeyLen", e);
            throw new PNXCertException("C0100002", "获取证书公钥长度异常");
        }
        Object obj = seq.getObjectAt(0);
        // A non-integer first element means the key is not RSA-shaped, which is reported as
        // C0100136.
        if (!(obj instanceof DERInteger)) {
            MLog.e("CertManager", "upgradeRSACert error: 获取证书密钥长度错误");
            throw new PNXCertException("C0100136");
        }
        BigInteger bigKey = ((DERInteger) obj).getValue();
        return bigKey.bitLength();
    }


    /**
     * Deprecated SM2 update. The gateway returns data to sign for the certificate serial number.
     * That data is signed into a P7, Base64-encoded and sent with the P10 to the CA.
     */
    @Deprecated
    public CertResponse getSm2UpdateData(String certAlias, String pwd, String p10, String gatewayIp, String upgradeType, int gatewayPort) throws
                                                                                                                                             PNXCertException, NetException {
        try {
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getSm2KeyEntry(certAlias, pwd);
            if (keyentry == null) {
                MLog.e("CertManager", "keyentry is empty");
                throw new PNXCertException("C0100002");
            }
            String serialNumber = keyentry.getCert().getStringSerialNumber();
            String signData = requestSignData(serialNumber, gatewayIp, gatewayPort);
            // Empty sign data stops the update with C0100135 before any signing happens.
            if (CommonUtil.isEmpty(signData)) {
                MLog.e("CertManager", "signData is empty");
                throw new PNXCertException("C0100135");
            }
            byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
            String p7SignData = new String(Base64.encode(p7SignDataByte));
            CertResponse reponse = upgradeCertsFromCA(p7SignData, p10, gatewayIp, gatewayPort, upgradeType);
            return reponse;
        } catch (PNXCertException pe) {
            MLog.e("getSm2UpdateData", "request SM2 cert PNXCertException", pe);
            throw pe;
        } catch (NetException de) {
            MLog.e("getSm2UpdateData", "request SM2 cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("getSm2UpdateData", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("getSm2UpdateData", "request SM2 cert Exception", e);
            throw new PNXCertException("C0100103", e);
        }
    }
    /**
     * Deprecated RSA update, using the same sign-then-upgrade sequence as the SM2 variant. The
     * same P10 fills both request slots of upgradeCertsFromCA.
     */
    @Deprecated
    public CertResponse getRSAUpdateData(String certAlias, String pwd, String p10,String gatewayIp,
            String upgradeType, int gatewayPort) throws PNXCertException, NetException {
        try {
            certHandler.setPrivateKeyPassWord(pwd);
            KeyEntry keyentry = certHandler.getKeyEntry(certAlias, pwd);
            if (keyentry == null) {
                MLog.e("rsaUpgrade", "upgradeRSACert error: keyentry is empty");
                throw new PNXCertException("C0100002");
            }
            MLog.e("rsaUpgrade", "serialNumber:" + keyentry.getCert().getStringSerialNumber());
            MLog.e("rsaUpgrade", "certAlias:" + certAlias);
            MLog.e("rsaUpgrade", "ckid:" + keyentry.getAilas());
            byte[] pubKeyBytes = keyentry.getCert().getCertStructure().getSubjectPublicKeyInfo().getPublicKeyData()
                    .getBytes();
            // The key size is derived the same way as in getCertPubKeyLen but is only logged here.
            ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(pubKeyBytes));
            Object obj = seq.getObjectAt(0);
            if (!(obj instanceof DERInteger)) {
                MLog.e("rsaUpgrade", "upgradeRSACert error: 获取证书密钥长度错误");
                throw new PNXCertException("C0100136");
            }
            BigInteger bigKey = ((DERInteger) obj).getValue();
            int keySize = bigKey.bitLength();
            MLog.e("rsaUpgrade", "RSACert keysize =>" + keySize);

			String signData = requestSignData(keyentry.getCert().getStringSerialNumber(),gatewayIp,gatewayPort);
            byte[] p7SignDataByte = getP7SignData(certAlias, signData, pwd, keyentry);
            String p7SignData = new String(Base64.encode(p7SignDataByte));
            return upgradeCertsFromCA(p7SignData, p10, p10, gatewayIp, gatewayPort, upgradeType);
        } catch (PNXCertException pe) {
            MLog.e("rsaUpgrade", "request RSA cert PNXCertException", pe);
            throw pe;
        } catch (PKIException pe) {
            MLog.e("rsaUpgrade", "request RSA cert PKIException", pe);
            throw new PNXCertException("C0100103", pe);
        } catch (NetException de) {
            MLog.e("rsaUpgrade", "request RSA cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("rsaUpgrade", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("rsaUpgrade", "request RSA cert Exception", e);
            throw new PNXCertException("C0100103", e);
        }
    }


    /**
     * Applies for and stores a new SM2 certificate. Returns false without throwing when the CA
     * response fails verification. Any generated key is removed on failure, and the old
     * certificate is removed only on success.
     */
    public boolean applyAndDownSM2Cert(String certType, String uniqueSign, String telNumber, String pwd, String gatewayIp, int gatewayPort, Map<String, String> androidAttrMap)
            throws  PNXCertException, NetException{
		boolean isOpSuc = false;
		String p10alias = null;
		P10RequestData p10Data = null;
		int keySize = 1024;
		CertResponse certRep = null;
		// An empty uniqueSign is rejected before reset() runs and before any key is generated.
		if( TextUtils.isEmpty(uniqueSign) ){
			throw new PNXCertException("C0100126");
		}
		reset();
        try {
			certHandler.setPrivateKeyPassWord(pwd);
			// A keySize of 1024 is passed for the SM2 request.
			p10Data = genSM2P10(uniqueSign,keySize);
			String p10 = p10Data.getP10Request();
            p10alias = genP10Alias(p10);
			MLog.i("p10alias","sm2 p10alias:"+p10alias);
			certRep  = requestCertsFromCA( certType, uniqueSign, telNumber, p10,p10,  gatewayIp,  gatewayPort, androidAttrMap);
			// Returning here still runs the finally block, and because isOpSuc is false the newly
			// generated key is deleted.
			if( verfiyCertResponseFail(certRep,"SM2",true) ){
				return  isOpSuc;
			}
			saveSM2Cert( certRep,  p10alias,  pwd,  p10Data.getCKID(), true);
			isOpSuc = true;


        } catch (PNXCertException pe) {
            MLog.e("genSM2Cert", "request SM2 cert PNXCertException", pe);
            throw pe;
        } catch (NetException de) {
            MLog.e("genSM2Cert", "request SM2 cert NetException", de);
            throw de;
        } catch (PNXClientException e) {
            MLog.e("genSM2Cert", "PNXClientException", e);
            throw new PNXCertException(e.getErrorCode(), e.getErrorDesc());
        } catch (Exception e) {
            MLog.e("genSM2Cert", "request SM2 cert Exception", e);
            // PKIException keeps its own code and description. A blank code falls back to C1111111
            // and a blank description to e.toString().
            if( e instanceof PKIException){
				String errCode = ((PKIException)e).getErrCode();
				errCode = TextUtils.isEmpty(errCode)?"C1111111":errCode;
				String errMsg =  ((PKIException)e).getErrDesc();
				errMsg = TextUtils.isEmpty(errMsg)?e.toString():errMsg;
				throw new PNXCertException(errCode, errMsg, e);
			}
			throw new PNXCertException("C0100103", e);
        }finally {
			// 申请失败时删除已生成的密钥，成功时删除旧证书
			if( !isOpSuc&&p10alias != null ){
				// A HardHandler key is removed by its CKID, while other handlers remove it by the
				// alias derived from the P10.
				if( certHandler instanceof HardHandler ){
					if( p10Data!=null ){
						deleteExistCert(p10Data.getCKID());
					}
				}else {
					deleteExistCert(p10alias);
				}
			}else {
				if( certRep!=null && !TextUtils.isEmpty(certRep.getOldCertSn()) ){
					delOldCert(certRep.getOldCertSn());
				}
			}
		}
		return isOpSuc;
	}

}
