/*
 * Abstract base that, when constructed, asks the client context for its key-store handler type and
 * has the subclass build the matching ILoadEnv. That ILoadEnv then receives the handler type and
 * the context's storage manager.
 */
package cn.com.talvevo.mctk.common.init;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.log.config.MLog;

public abstract class PnxBaseContext {
	public PnxBaseContext(PNXClientContext context) {
        // loadHandler runs before the subclass's field initializers. A PNXClientException, such as
        // C0000203 when no key store was initialized, is logged and swallowed, while any other
        // exception leaves the constructor.
        try {
			loadHandler(context);
		} catch (PNXClientException e) {
			e.printStackTrace();
			MLog.e("PnxBaseContext", "init", e);
		}
    }
	
	public abstract ILoadEnv loadHardHandler(PNXClientContext clientContext);
	
	public abstract ILoadEnv loadSoftHandler(PNXClientContext clientContext);
	
	public final void loadHandler(PNXClientContext clientContext) throws PNXClientException{
		ILoadEnv loadEnv = null;
		if (HandlerTypeEnum.SOFT == clientContext.getHandlerType()){
			loadEnv = loadSoftHandler(clientContext);
		}else if (HandlerTypeEnum.HADR == clientContext.getHandlerType()){
			loadEnv = loadHardHandler(clientContext);
		}
		
		loadEnv.setHandlerType(clientContext.getHandlerType());
		loadEnv.setStorageManager(clientContext.getStorageManager());
	}
	
	public abstract String getVersion();
}
