/*
 * Reads the device serial number from a HardCardManager supplied through setKeyStoreManger.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.log.config.MLog;

public class KeyHardHandler implements IKeyHandler {

	private HardCardManager hardCardManager;

	@Override
	public String getCardNo() throws Exception {
		return hardCardManager.getDeviceSN();
	}
	
	@Override
	public void setKeyStoreManger(StorageManager storageManager) {
		// A storage manager of any other type is only logged and ignored, so the previous manager
		// stays in place and getCardNo needs a hard manager to have been set first.
		if (storageManager instanceof HardCardManager) {
			hardCardManager = (HardCardManager) storageManager;
		} else {
			MLog.i("setKeyStoreManger",String.format(
					"Class[%s] no support soft", this.getClass()
							.getSimpleName()));
		}

	}

}
