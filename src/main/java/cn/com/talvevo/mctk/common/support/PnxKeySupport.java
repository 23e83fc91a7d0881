/*
 * Keeps one process-wide key-support object that reads the hardware card number through a key
 * handler. getInstance builds it from a PNXClientContext and registers it as an observer of that
 * context. The reset callbacks drop the handler and the static instance, so the next getInstance
 * call builds a fresh one.
 */
package cn.com.talvevo.mctk.common.support;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.IKeyHandler;
import cn.com.talvevo.mctk.common.handler.KeyHardHandler;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.exception.PNXOSException;

public class PnxKeySupport implements IObserver {
	

	private static PnxKeySupport pnxKeySupport=null;
	private String TAG = getClass().getSimpleName();
	
	private PnxContext mContext = null;
	private IKeyHandler handler=null;
	Enum<HandlerTypeEnum> handlerTypeEnum=null;
	
	/**
	 * Compares by identity against the HADR constant, and the type is taken only from the context
	 * passed when the instance was created.
	 */
	public boolean isHardCard(){
		return HandlerTypeEnum.HADR == handlerTypeEnum;
	}
	
	private void setStorageManager(StorageManager storageManager) {
		this.handler.setKeyStoreManger(storageManager);
	}
	
	
	
	public static synchronized PnxKeySupport getInstance(PNXClientContext pContext)throws PNXClientException{
		// An existing instance is reused, and only its context is refreshed when the new one is
		// non-null; the handler type and storage manager of later contexts are not applied.
		if (pnxKeySupport!=null){
			if(pContext.getContext()!=null){
				pnxKeySupport.mContext = pContext.getContext();
			}
			return pnxKeySupport;
		}
		MLog.i("PnxKeySupport", "--------new getInstance --------------");
		pnxKeySupport = new PnxKeySupport();
		pnxKeySupport.handlerTypeEnum=pContext.getHandlerType();
		pnxKeySupport.mContext = pContext.getContext();
		
		// A KeyHardHandler is created whatever handler type the context reports, and it must exist
		// before setStorageManager, which writes through the handler.
		pnxKeySupport.handler=new KeyHardHandler();
		pnxKeySupport.setStorageManager(pContext.getStorageManager());
		
		pContext.addObserver(pnxKeySupport);
		
		return pnxKeySupport;
	}
	
	
	public void setCertFilePath(String param) throws PNXOSException{
		mContext.setCertFilePath(param,PNXConfigConstant.CACHEDIR);
	}
	
	/**
	 * Throws C0000118 when the configured type is not the hard card, and logs any handler failure
	 * before rethrowing it as C0000119.
	 */
	public String getCardDeviceNo() throws PNXClientException{
		if(!isHardCard()) throw new PNXClientException("C0000118");
		try {
			return this.handler.getCardNo();
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("getCardDeviceNo", "Exception", e);
			throw new PNXClientException("C0000119");
		}
	}
	

	@Override
	public void reset() {
		MLog.i(TAG, "------------reset--------------");
		clearHandler();
		clearSupport();
	}

	@Override
	public void clearHandler() {
		MLog.i(TAG, "------------clearHandler----------");
		this.handler=null;
		
	}

	@Override
	public void clearSupport() {
		MLog.i(TAG, "---------------clearSupport--------------");
		pnxKeySupport= null;
	}

	

}
