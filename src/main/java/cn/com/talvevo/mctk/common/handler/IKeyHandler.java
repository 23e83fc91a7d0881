package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;

/**
 * Access to a hardware key's card.
 */
public interface IKeyHandler {

	String getCardNo() throws Exception;

	void setKeyStoreManger(StorageManager storageManager);
}
