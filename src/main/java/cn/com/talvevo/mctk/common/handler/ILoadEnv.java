package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.os.context.PnxContext;

/**
 * Environment a per-context handler is loaded with: type, storage manager, context and bind.
 */
public interface ILoadEnv {

	void setHandlerType(Enum<HandlerTypeEnum> type);

	Enum<HandlerTypeEnum> getHandlerType();

	void setStorageManager(StorageManager storageManager);

	void setContext(PnxContext ctx);

	void setBind(String bind);
}
