/*
 * Declares a key store handler's life cycle through initialize() and finalizes(), its storage
 * manager and context, and getHandlerType, which reports SOFT or HADR.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Key store handler that PNXClientContext.initKeyStore sets up.
 */
public interface IInitHandler {

	void initialize() throws Exception;

	StorageManager getStorageManager();

	void setStorageManager(StorageManager sManager);

	void finalizes();

	void setContext(PnxContext ctx);

	Enum<HandlerTypeEnum> getHandlerType();
}
