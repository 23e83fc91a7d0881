/*
 * Builds a four-element list in fixed order: library path, package name, working directory and
 * device ID. The working directory and library path are read from PKIConstant and, when empty,
 * computed and written back to it, so later calls reuse the first values they find. When the
 * library path is unset, the "jni" flag in SafeModelConfig.ini chooses between a bare library name
 * and a copy of the JITMODEL/SoFile asset. SafeModelConfig.ini is also copied into the working
 * directory on every call.
 */
package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Context;
import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.InIReader;
import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.util.CopyFileFromAssets;
import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.android.ida.util.pki.util.DeviceUtil;
import cn.com.talvevo.android.ida.util.pki.util.ExternalFilesDirUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetJitModelInfo {
	
	/**
	 * get  modelInfo list ,contains 4 records in this order:[jitModelPathFile  jitModelPackageName    jitModelAppPath  jitModelDevId]
	 * 
	 * modelInfo(0): jitModel library file path
	 * modelInfo(1): jitModel package name
	 * modelInfo(2): jitModel library use path 
	 * modelInfo(3): jitModel current Devid
	 */
	public static List<String> get(Context context){
		
		String packageName = context.getPackageName();
		List<String> list = new ArrayList<String>();
		String jitModelDevId = "";

		ExternalFilesDirUtil.createJitDefaultDir(context);
		String appFilePath = "";
		// if has externel continue use
		if (!TextUtils.isEmpty(PKIConstant.getJitModelAppPath())) {
			appFilePath = PKIConstant.getJitModelAppPath();
			File file = new File(appFilePath);
			if (!file.exists()) {
				boolean isCreate = file.mkdirs();
				MLog.e("mctk", "jitmodel create success: " + isCreate);
				MLog.i("mctk", file.getAbsolutePath() + ",create success");
			}
		} else {
			// The computed default is stored, so the next call takes the branch above.
			appFilePath = DeviceUtil.getFilePath(context);
			PKIConstant.setJitModelAppPath(appFilePath);
		}
		MLog.i("mctk", PKIConstant.getJitModelAppPath());

		jitModelDevId = DevUtil.getDevIDFilter(context);//取设备唯一的ID

		String jitModelPathFile = PKIConstant.getJitModelPath();
		
		// from config file
		String jni = new InIReader(PKIConstant.getAndroidContext().getResources(), "SafeModelConfig.ini").get("CO","jni");
		boolean isJNI;
		
		// A missing key gives false. parseBoolean is true only for "true" in any letter case, so
		// "TRUE" gives true and "yes" gives false.
		if (TextUtils.isEmpty(jni)) {
			isJNI = false;
		} else {
			isJNI = Boolean.parseBoolean(jni);
		}
		MLog.i("JitModuleinit", "isJNI:" + isJNI);

		if (TextUtils.isEmpty(jitModelPathFile)) {
			System.out.println(".....JitModelPath is empty use new path");
			String DllFileName = new InIReader(context.getResources()).get(
					"JITMODEL", "SoFile");
			if (isJNI) {
				// Stored as a plain file name with no directory.
				jitModelPathFile = "libJITSafeModel.so";
			} else {
				jitModelPathFile = DeviceUtil.copyFileFromAssets(context,
						DllFileName);// 把assets下的库文件拷贝到客户端
			}
			
			// Once cached, this block is skipped, so the jni flag matters only on the first call
			// that finds the path empty.
			PKIConstant.setJitModelPath(jitModelPathFile);
		}

		// copy model share ini to part
		String iniPath = CopyFileFromAssets.copy(context, "SafeModelConfig.ini", appFilePath, "SafeModelConfig.ini");
		
		MLog.i("JitModuleinit", "iniPath:" + iniPath);
		MLog.i("JitModuleinit", "modelPath:" + jitModelPathFile);
		MLog.i("JitModuleinit", "packageName:" + packageName);
		MLog.i("JitModuleinit", "appFilePath:" + appFilePath);
		MLog.i("JitModuleinit", "imeiNum:" + jitModelDevId);

		//add info and return
		list.add(jitModelPathFile);
		list.add(packageName);
		list.add(appFilePath);
		list.add(jitModelDevId);

		return list;
	}
}
