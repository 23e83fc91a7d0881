/*
 * Hardware key-store handler whose type is fixed to HADR in the constructor. initialize creates a
 * HardCardManager, getStorageManager hands it out, and finalizes releases it.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

public class HardHandler extends InitHandler implements IInitHandler{
	private String TAG = this.getClass().getSimpleName();
	
	private HardCardManager hardCardManager;

	private PnxContext context;

	public HardHandler() {
		setHandlerType(HandlerTypeEnum.HADR);
	}

	@Override
	public void initialize() throws Exception {
		try {
			// A manager left by an earlier initialize is released before the new one is created.
			finalizes();
			hardCardManager = new HardCardManager();
		} catch (PKIException e) {
			// On a PKIException the manager is released again, and the failure is reported as code
			// C0000000 with the original exception as the cause.
			finalizes();
			throw new PNXClientException("C0000000",e);
		}
	}

	@Override
	public StorageManager getStorageManager() {
		return hardCardManager;
	}
	
	@Override
	public void finalizes() {
		try {
			if (hardCardManager != null) {
				MLog.i(TAG, "finalize...");
				hardCardManager.Finalize();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("finalizes", "Finalize hard card exception.", e);
		}
	}

	@Override
	public void setStorageManager(StorageManager sManager) {
	}

	@Override
	public void setContext(PnxContext context) {
		this.context = context;
	}
}
