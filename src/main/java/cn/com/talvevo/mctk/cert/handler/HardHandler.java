/*
 * Implements the certificate handler for a hardware key as a set of refusals: apart from the
 * wiring methods, each operation throws at once without touching the card manager. Wiring runs
 * init, which installs a HardExtCertHandler as the extension handler, and then setStorageManager,
 * which gives the same HardCardManager to both. The thrown type follows each method's declared
 * exceptions, but the code and text are the same everywhere, so callers can test for one error
 * whichever path they took.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;

import java.security.cert.X509Certificate;

/**
 * 硬证书业务处理类 (hardware key, HardCardManager). Every certificate operation reports that no
 * hardware key is present (C0000001).
 */
public class HardHandler extends AbstractCardHandler implements ICertHandler {

	/**
	 * Every refusal here uses this code, and so does HardExtCertHandler through noKey. Changing it
	 * changes the code that callers of both classes see.
	 */
	private static final String NO_KEY_CODE = "C0000001";
	private static final String NO_KEY_DESC = "no hardware key is present";

	private HardCardManager hardCardManager;

	public HardHandler(PNXClientContext pContext) {
		super(pContext);
	}

	@Override
	public void init() {
		extHandler = new HardExtCertHandler();
	}

	@Override
	public void destory() {
		// Only this class's reference is cleared; the extension handler keeps its own reference to
		// the card manager.
		hardCardManager = null;
	}

	@Override
	public void setStorageManager(StorageManager storageManager) {
		// Must run after init, because it casts extHandler to HardExtCertHandler. The storage
		// manager must be a HardCardManager, or the cast throws ClassCastException.
		hardCardManager = (HardCardManager) storageManager;
		((HardExtCertHandler) extHandler).setHardCardManager(hardCardManager);
	}

	/**
	 * Package-private so HardExtCertHandler can raise the same error. Each call builds a new
	 * exception, so no instance or stack trace is shared between throws.
	 */
	static PNXClientException noKey() {
		return new PNXClientException(NO_KEY_CODE, NO_KEY_DESC);
	}

	@Override
	public void saveCert(String alais, X509Cert x509Cert) throws Exception {
		throw noKey();
	}

	@Override
	public void saveKeyCert(KeyEntry certKey) throws Exception {
		throw noKey();
	}

	@Override
	public void saveKeyCertWithAlias(KeyEntry certKey, String alais) throws Exception {
		throw noKey();
	}

	@Override
	public P10RequestData genP10Request(String subject, String alias, int keyLen) throws Exception {
		throw noKey();
	}

	@Override
	public P10RequestData genUpdatedP10Request(String subject, String alias, KeyEntry oldCert) throws Exception {
		throw noKey();
	}

	@Override
	public P10RequestData genSM2P10Request(String subject, String alias, int keyLen) throws Exception {
		throw noKey();
	}

	@Override
	public void saveDoubleCert(String subject, X509Cert signCert, X509Cert encCert, String signCertAlias, String encCertAlias, String signKeyAlias, boolean isPropty, JKeyPair keyPair) throws Exception {
		throw noKey();
	}

	@Override
	public KeyEntry getSm2KeyEntry(String signAlias, String encAlias) throws Exception {
		throw noKey();
	}

	@Override
	public void saveSM2DoubleCert(String subject, X509Cert signCert, X509Cert encCert, byte[] enveLopedKeyBytes, String signCertAlias, String encCertAlias, boolean isProperUpdate) throws PKIException, Exception {
		throw noKey();
	}

	@Override
	public void saveSM2Cert(String subject, X509Cert cert, String alias, String password, boolean isProperty) throws PKIException, Exception {
		throw noKey();
	}

	@Override
	public P10RequestData genP10RequestWithSubject(String alias, String pwd, int keyLen, String subject) throws Exception {
		throw noKey();
	}

	@Override
	public void saveSm2DoubleWithP7b(String subject, String alias, X509Cert SignCert, X509Cert EncCert, CertResponse response, String pin) throws Exception {
		throw noKey();
	}

	@Override
	public void saveSm2SignleWithP7b(String subject, String alias, X509Cert cert, String pin) throws Exception {
		throw noKey();
	}

	@Override
	public void saveRsaSignleWithP7b(String alias,X509Cert cert,String pin) throws Exception {
		throw noKey();
	}

	@Override
	public void saveRsaDoubleWithP7b(X509Cert signCert, X509Cert encCert,CertResponse response, String signCertalais, String encCertAlais) throws Exception {
		throw noKey();
	}

	@Override
	public boolean updateSM2Pwd(KeyEntry keyEntry, String oldpwd, String newpwd) throws PKIException, Exception {
		throw noKey();
	}

	@Override
	public PubFileVo getPubCertFileWithP7b(X509Cert[] certProvider, String outPath) throws PNXCertException {
		// This method may only throw PNXCertException, so the same code and text are carried in
		// that type instead of PNXClientException.
		throw new PNXCertException(NO_KEY_CODE, NO_KEY_DESC);
	}

	@Override
	public byte[] backupKeypair(String alias, String priKeyPassword) throws PKIException {
		// Declared to throw only PKIException, so the refusal uses that type with the same code
		// and text; restoreKeypair does the same.
		throw new PKIException(NO_KEY_CODE, NO_KEY_DESC);
	}

	@Override
	public void restoreKeypair(String alias, String oldPriKeyPassword, String newPriKeyPassword, byte[] keyPackage) throws PKIException {
		throw new PKIException(NO_KEY_CODE, NO_KEY_DESC);
	}

	@Override
	public int getPinErrNum()  {
		// The signature declares no checked exception, so the refusal is an unchecked
		// IllegalStateException that carries only the text and no C0000001 code. getAdminErrNum
		// behaves the same way.
		throw new IllegalStateException(NO_KEY_DESC);
	}

	@Override
	public boolean unblockpincode(String AdminPin,String UserPin) throws Exception {
		throw noKey();
	}

	@Override
	public X509Certificate getCert() throws Exception {
		throw noKey();
	}

	@Override
	public boolean changePassword(String alais, String oldpwd, String newpwd) throws Exception {
		throw noKey();
	}

	@Override
	public int getAdminErrNum()  {
		throw new IllegalStateException(NO_KEY_DESC);
	}

	@Override
	public boolean delKeyEntry(String alais) throws Exception {
		throw noKey();
	}

	@Override
	public boolean delKeyEntry(String alais, String pwd) throws Exception {
		throw noKey();
	}
}
