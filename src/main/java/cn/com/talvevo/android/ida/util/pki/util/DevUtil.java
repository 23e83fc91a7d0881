/*
 * Produces a device ID by asking a fixed, ordered set of sources, and once one is found, writes it
 * to the properties store if no ID is saved there yet. genDeviceId walks DevInf sources itself,
 * while getDevIDFilter passes the matching filter classes to a chain and takes its result. Both
 * create a fresh PropertiesUtil on each call, which also reloads the shared properties.
 */
package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.filter.AndroidLevelDev;
import cn.com.talvevo.android.ida.util.pki.filter.AndroidLevelDevFilter;
import cn.com.talvevo.android.ida.util.pki.filter.DefaultDev;
import cn.com.talvevo.android.ida.util.pki.filter.DefaultDevFilter;
import cn.com.talvevo.android.ida.util.pki.filter.DevInf;
import cn.com.talvevo.android.ida.util.pki.filter.ExternalParamDev;
import cn.com.talvevo.android.ida.util.pki.filter.ExternalParamDevFilter;
import cn.com.talvevo.android.ida.util.pki.filter.FileDev;
import cn.com.talvevo.android.ida.util.pki.filter.FileDevFilter;
import cn.com.talvevo.mctk.log.config.MLog;

import java.util.ArrayList;
import java.util.List;

public class DevUtil {

	@Deprecated
	private static final List<DevInf> init(Context context,
			PropertiesUtil propertiesUtil) {
		// Order is priority: ExternalParamDev is asked first and DefaultDev last, and the first
		// non-empty ID ends the loop.
		List<DevInf> devs = new ArrayList<DevInf>();

		devs.add(new ExternalParamDev());
		devs.add(new FileDev(propertiesUtil));
		devs.add(new AndroidLevelDev(context));
		devs.add(new DefaultDev());

		return devs;
	}

	@Deprecated
	public static final String genDeviceId(Context context) {
		String id = "";

		PropertiesUtil propertiesUtil = new PropertiesUtil();
		List<DevInf> devs = init(context, propertiesUtil);
		for (DevInf dev : devs) {
			id = dev.getDevID();
			if (!TextUtils.isEmpty(id)) {
				break;
			}
		}

		// no source produced an id
		if (TextUtils.isEmpty(id)) {
			return id;
		}

		// Only an empty stored ID is overwritten, and a failure inside setDevID propagates here as
		// a RuntimeException.
		if (TextUtils.isEmpty(propertiesUtil.getDevID()))
			propertiesUtil.setDevID(id);

		MLog.e("NEW-DEV", "deviceId=>" + id);
		return id;
	}

	public static final String getDevIDFilter(Context context){
		String id = "";

		PropertiesUtil propertiesUtil = new PropertiesUtil();
		DevFilterChainImpl chain = new DevFilterChainImpl();
		chain.add(new ExternalParamDevFilter());
		chain.add(new FileDevFilter(propertiesUtil));
		chain.add(new AndroidLevelDevFilter(context));
		chain.add(new DefaultDevFilter());

		id = chain.execute();
		MLog.e("DEVLOG", "DEVID=>"+id);

		// Unlike genDeviceId, a failed write is logged and swallowed, so the ID is still returned.
		if(!TextUtils.isEmpty(id)){
			try{
				if (TextUtils.isEmpty(propertiesUtil.getDevID())){
					propertiesUtil.setDevID(id);
					MLog.e("DEVLOG", "wirte success.");
				}
			}catch(Throwable t){
				MLog.e("DEVLOG", "wirte error.");
			}
		}
		return id;
	}
}
