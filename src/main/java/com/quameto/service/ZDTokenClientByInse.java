/*
 * Binds to a service in another package by explicit component name and passes connect and
 * disconnect events on to an optional listener. Callers set the listener, call bindTokenService,
 * and later call unbindTokenService on the same instance, since both use the single conn field. A
 * static helper checks usage statistics for recent activity of that package.
 */
package com.quameto.service;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.com.talvevo.mctk.log.config.MLog;

import java.util.List;

public class ZDTokenClientByInse {
	final String TAG = "ZDTokenClientByInse";
	public final static String INSE_PACKAGE_NAME = "com.quameto.sonicom.sectoken";
	public final static String INSE_SERVICE_NAME = "com.quameto.service.ZDTokenService";

	public interface Listener
	{
		void onBindConnect();
		void onBindDisconnect();
	}

	private Listener mListener;

	Context mContext;

	public ZDTokenClientByInse(Context context)
	{
		mContext = context;
	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
			MLog.e(TAG, "onServiceConnected ");
			if ( mListener != null )
			{
				mListener.onBindConnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			MLog.e(TAG, "onServiceDisconnected ");
			if ( mListener != null )
			{
				mListener.onBindDisconnect();
			}
		}
	};


	public boolean bindTokenService()
	{
		MLog.e(TAG,"bindTokenService");
		Intent service = new Intent();
		ComponentName com1 = new ComponentName(INSE_PACKAGE_NAME, INSE_SERVICE_NAME);
		service.setComponent(com1);
		// BIND_AUTO_CREATE starts the service if it is not running; false means the system could
		// not bind to it.
		boolean bOk = mContext.bindService(service, conn, Context.BIND_AUTO_CREATE);
		if (bOk) {
			MLog.e(TAG,"bindTokenService ok");
		}
		else
			MLog.e(TAG,"bindTokenService error");
		return bOk;
	}
	public void unbindTokenService()
	{
		MLog.e(TAG,"unbindTokenService");
		try {
			// Unbinding a connection that was never bound throws IllegalArgumentException, which
			// is caught and logged here.
			mContext.unbindService(conn);
		}catch (Throwable ex)
		{
			MLog.e("unbindTokenService","Throwable",ex);
		}
		// The listener is told directly, because onServiceDisconnected is not called when the app
		// itself unbinds.
		if ( mListener != null )
		{
			mListener.onBindDisconnect();
		}
	}


	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public static boolean isZDTokenServiceWork(Context ctx)
	{
		boolean isWork = false;
		UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
		// Looks only at the last two seconds; without usage access permission the list is empty,
		// so the result is false.
		List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000*2, time);
		if (usageStatsList == null || usageStatsList.isEmpty()) {
			return isWork;
		}
		for (UsageStats usageStats : usageStatsList) {
			if (usageStats.getPackageName().equalsIgnoreCase(ZDTokenClientByInse.INSE_PACKAGE_NAME)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}
}
