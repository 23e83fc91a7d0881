// Stand-in for the FeiTian audio-key SDK's MonitorService (com.ftsafe.monitor), which is not served
// by any registry. No FeiTian key or SDK library is present: the service logs that and stops itself.
package com.ftsafe.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * The FeiTian audio-key monitor service. With no key or SDK library present it stops at once.
 */
public class MonitorService extends Service {

	static final String NO_DEVICE = "no FeiTian audio key or its library is present";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w("MonitorService", NO_DEVICE);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
