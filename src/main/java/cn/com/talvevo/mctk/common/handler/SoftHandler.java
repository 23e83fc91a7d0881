/*
 * Software key-store handler: initialize builds a KeyStoreManager with the BKS store type and runs
 * its UserPrivateKeyPassWord step, and getStorageManager returns that manager.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.KeyStoreManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.mctk.log.config.MLog;

public class SoftHandler extends InitHandler implements IInitHandler {
	private String TAG = this.getClass().getSimpleName();

	private KeyStoreManager ksm;

	public SoftHandler() {
		setHandlerType(HandlerTypeEnum.SOFT);
	}

	@Override
	public void initialize() throws Exception {
        ksm = new KeyStoreManager();
        ksm.setStoreType("BKS");
        ksm.UserPrivateKeyPassWord();
	}

	@Override
	public StorageManager getStorageManager() {
		return ksm;
	}

	@Override
	public void setStorageManager(StorageManager sManager) {
	}

	@Override
	public void finalizes() {
		boolean isTF = false;
		try {
			// The finalize result is only logged, and any exception is caught and logged, so
			// callers such as initKeyStore go on past this call.
			isTF = JCrypto.getInstance().finalize("JHARD_ANDROID","PKITOOL");
			MLog.i(TAG, "finalizes isTf:" + isTF);
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(TAG, "finalizes",e);
		}
	}
}
