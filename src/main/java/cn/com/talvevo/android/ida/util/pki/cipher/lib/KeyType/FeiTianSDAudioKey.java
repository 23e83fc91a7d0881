/*
 * Starts MonitorService through the shared context held by PKIConstant as the init step of this
 * key type. Any Throwable is logged and swallowed, so init returns 0 whether or not the start
 * succeeded.
 */
package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Intent;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.log.config.MLog;

import com.ftsafe.monitor.MonitorService;

public class FeiTianSDAudioKey implements KeyTypeInterface{

	public int init()
	{
		try{
			MLog.e("FeiTianSDAudioKey","startService");
			PKIConstant.getAndroidContext().startService(new Intent(PKIConstant.getAndroidContext(), MonitorService.class));
		}catch(Throwable ex){
			MLog.e("FeiTianSDAudioKey", "init", ex);
		}
		return 0;
	}
}
