/*
 * Serves the extension lookups for a hardware key by refusing each one with HardHandler.noKey().
 * These calls therefore fail with the same C0000001 PNXClientException as HardHandler's own
 * operations.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;

import java.util.List;

/**
 * 硬证书扩展接口实现类 (key entries on a hardware key). Every lookup reports that no hardware key is
 * present (HardHandler.noKey()).
 */
public class HardExtCertHandler implements ICommonExtHandler {

	private HardCardManager hardCardManager;

	/**
	 * HardHandler.setStorageManager calls this so the extension handler holds the same card
	 * manager as its owner.
	 */
	public void setHardCardManager(HardCardManager hardCardManager) {
		this.hardCardManager = hardCardManager;
	}

	@Override
	public List<KeyEntry> getKeyEntryList() throws Exception {
		throw HardHandler.noKey();
	}

	@Override
	public KeyEntry getKeyEntry(String alias, String pwd) throws Exception {
		throw HardHandler.noKey();
	}

	@Override
	public void setPrivateKeyPassWord(String pwd) throws PNXClientException {
		// The password setter also throws instead of storing the value, so a call sequence that
		// starts with it fails at its first step.
		throw HardHandler.noKey();
	}

	@Override
	public KeyEntry getPublicKeyEntry(String alias) throws Exception {
		throw HardHandler.noKey();
	}

	@Override
	public KeyEntry getPublicEncKeyEntry(String alias) throws Exception {
		throw HardHandler.noKey();
	}

	@Override
	public KeyEntry queryKeyEntry(String alias, String pwd) throws Exception {
		throw HardHandler.noKey();
	}
}
