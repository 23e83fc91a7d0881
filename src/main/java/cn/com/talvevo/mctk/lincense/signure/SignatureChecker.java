/*
 * Verifies that the context's license signature is a valid signature over the validity-date
 * string, using the fixed embedded pub key. It initializes the crypto library, opens a session on
 * it, and then calls verifySign with the SM3withSM2Encryption mechanism. Failures during
 * initialization or session opening raise C0400006. A PKI error during verification, or a false
 * result, raises C0400017.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * lic签名校验
 *
 */
public class SignatureChecker implements CheckerInf{
	private PnxContext mContext;
	/**
	 * 验签公钥
	 */
	private final String pub="MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEG4e572sCmQPIyuOtXNmQeZQ+hQZDQA3XAuJGhbIgKa6E9XPo2uN/mYNHBZOon1Vt2HOXY4qGxvV6bf2bXTkmOw==";
	public SignatureChecker(PnxContext context) {
			mContext = context;
	}
	/**
	 * 签名校验
	 * @throws PNXLicException PNXLicException
	 */
	public final void check() throws PNXLicException {
		String signure=mContext.getLicSignure();
		if(TextUtils.isEmpty(signure)){
			throw new PNXLicException("C0400019");
		}
		JCrypto jsk = JCrypto.getInstance();
		try {
			// Initialization and session opening both catch Throwable, so any library or linkage
			// error is reported as C0400006 with the cause attached.
			jsk.initialize("JSOFT_LIB", null);//初始化
		} catch (Throwable e) {
			MLog.e(LicUtil.TAG, "verifySign", e);
			throw new PNXLicException("C0400006", e);
		}
		
		Session jacSess=null;
		try{
			jacSess= jsk.openSession("JSOFT_LIB");
		}catch(Throwable e){
			MLog.e(LicUtil.TAG, "verifySign", e);
		    throw new PNXLicException("C0400006", e);
		}
		// The signed content is the validity-date string encoded with the platform default
		// charset, so the signer and this check must use exactly the same text.
		String src = mContext.getLicvalidDate();
		// The key material is the Base64-decoded pub constant. The signature from the context is
		// Base64-decoded in the same way before verification.
		JKey key = new JKey("RSA_Public",Base64.decode(pub));
		boolean rv;
		try {
			rv = jacSess.verifySign(new Mechanism("SM3withSM2Encryption"),key, src.getBytes(),Base64.decode(signure));
		} catch (PKIException e) {
			 MLog.e(LicUtil.TAG, "check PKIException", e);
			 throw new  PNXLicException("C0400017",e);
		}
		if(!rv){
			throw new  PNXLicException("C0400017");
		}
	}
}
