/*
 * Implements the platform services behind PnxContext against one Android Context. Settings go to
 * Preferences, key-value calls go to SPUtil and license values come from PropertiesUtil.
 * Certificate assets are read through ResourceUtils, and storage paths come from the Context or
 * from Environment. The certificate path methods require external storage to be mounted and throw
 * PNXOSException with code C0000116 when it is not. getModulCertFilePathByPkg reads the context
 * saved by setAndroidContext.
 */
package cn.com.talvevo.mctk.os.context;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.android.ida.util.pki.util.StorageUtil;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.bussiness.IAuth;
import cn.com.talvevo.mctk.os.bussiness.ICert;
import cn.com.talvevo.mctk.os.bussiness.ICommon;
import cn.com.talvevo.mctk.os.bussiness.ICrypto;
import cn.com.talvevo.mctk.os.bussiness.ILic;
import cn.com.talvevo.mctk.os.bussiness.ILog;
import cn.com.talvevo.mctk.os.bussiness.INetwork;
import cn.com.talvevo.mctk.os.bussiness.auth.Preferences;
import cn.com.talvevo.mctk.os.bussiness.auth.SPUtil;
import cn.com.talvevo.mctk.os.bussiness.lic.PropertiesUtil;
import cn.com.talvevo.mctk.os.exception.PNXOSException;
import cn.com.talvevo.mctk.os.util.DeviceUtil;
import cn.com.talvevo.mctk.os.util.ResourceUtils;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class PnxContextWrapper implements ICrypto, IAuth, ICert, ICommon, ILic, INetwork, ILog {

	/**
	 * Every method reads this field; setContext swaps it, so later calls use the new Context.
	 */
	private Context mcontext;

	private static PnxContextWrapper pnxContextWrapper;

	private PnxContextWrapper() {
	}

	protected PnxContextWrapper(Context context) {
		this.mcontext = context;
	}

	public void setContext(Context context) {
		this.mcontext = context;
	}

	@Override
	public void setSettingsParam(String paramName, String paramValue) {
		// Writes into the default mctk_auth file, the same file the one-argument getSettingsParam
		// reads.
		Preferences.setSettingsParam(paramName, paramValue, mcontext);
	}

	@Override
	public void setSettingsParam(String paramName, String paramValue, String preferances) {
		Preferences.setSettingsParam(paramName, paramValue, mcontext, preferances);
	}

	@Override
	public String getSettingsParam(String paramName, String preferances) {
		String value = Preferences.getSettingsParam(paramName, mcontext, preferances);
		return value;
	}

	@Override
	public void clearSettingsParam(String preferances) {
		Preferences.clear(mcontext, preferances);
	}

	@Override
	public String getSettingsParam(String paramName) {
		// Yields the empty string for a key that was never set.
		String value = Preferences.getSettingsParam(paramName, mcontext);
		return value;
	}

	@Override
	public void SPUtilPut(String key, String value) {
		SPUtil.put(mcontext, key, value);
	}

	@Override
	public String SPUtilget(String key, String defaultValue) {
		// The result is cast, so a returned value that is not a String would throw
		// ClassCastException.
		return (String) SPUtil.get(mcontext, key, defaultValue);
	}

	@Override
	public void SpUtilRemve(String key) {
		SPUtil.remove(mcontext, key);
	}

	@Override
	public String getAuthDevInfo() {
		return DeviceUtil.getInstance(mcontext).getDeviceInfo();
	}

	@Override
	public String getAppPackage() {
		return mcontext.getPackageName();
	}
	/**
	 * 获取应用路径
	 *
	 * @return
	 */
	@Override
	public String getExternalFilPath() {
		// The app-specific external files directory, for example <external
		// root>/Android/data/<package>/files.
		return mcontext.getExternalFilesDir(null).getPath();
	}

	@Override
	public boolean isJCE() {
		// API level 28 and above report true; earlier levels report false.
		if (Build.VERSION.SDK_INT >= 28) {
			return true;
		}
		return false;
	}



	@Override
	public String assignStore(String newpath) {
		// A non-empty argument wins outright. Otherwise, unmounted external storage gives the
		// internal files dir, and mounted storage gives getExternalFilesDir, falling back to
		// StorageUtil when that returns null.
		if (!TextUtils.isEmpty(newpath)) {
			return newpath;
		} else {
			String sdstatus = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(sdstatus)) {
				newpath = mcontext.getFilesDir().getPath();
			} else {
				File file = mcontext.getExternalFilesDir(null);
				if (file == null) {
					file = StorageUtil.getExternalStorageAppFilesFile(mcontext);
				}
				newpath = file.getPath();
			}
		}
		return newpath;
	}

	@Override
	public void setAndroidContext() {
		PKIConstant.setAndroidContext(mcontext);
	}

	@Override
	public void setModulCertFilePath(String newPath) throws PNXOSException {
		String sdstatus = Environment.getExternalStorageState();
		if (!(Environment.MEDIA_MOUNTED.equals(sdstatus))) {
			MLog.i("MCTK_LOG_OS", "external storage is not available, certificate store will use internal storage");
			// Callers must handle this checked exception; when storage is unmounted, the path is
			// not stored.
			throw new PNXOSException("C0000116", "无 sd外部存储，无法设置路径");
		}
		else {
			MLog.i("MCTK_LOG_OS", "external storage available,certificate store will use the SD card");
			PKIConstant.setJitModelAppPath(newPath);// 动态库证书文件所在路径
		}
	}

	@Override
	public String getModulCertFilePathByPkg(String packageName) throws PNXOSException {
		String sdstatus = Environment.getExternalStorageState();
		if (!(Environment.MEDIA_MOUNTED.equals(sdstatus))) {
			MLog.e("MCTK_LOG_OS",
					"external storage is not available, certificate store will use internal storage");
			throw new PNXOSException("C0000116", "无 sd存储，无法设置路径");
		}
		else {
			MLog.e("MCTK_LOG_OS", "external storage available,certificate store will use the SD card");
			// 获取当前APK的跟路径
			String filePath = "";
			boolean isSuc = false;
			try {
				filePath = getExternalFilPath();
				// Example: this app's path /storage/emulated/0/Android/data/com.a/files with
				// packageName com.b becomes /storage/emulated/0/Android/data/com.b/files. The swap
				// uses the package of the context held by PKIConstant, and replace changes every
				// occurrence of it.
				if (filePath.indexOf(mcontext.getPackageName()) > 0) {
					// 应用包名
					String lastPckStrint = PKIConstant.getAndroidContext().getPackageName();
					filePath = filePath.replace(lastPckStrint, packageName);
					isSuc = true;
				}
			} catch (Exception e) {
				MLog.e("MCTK_LOG_OS", "getModulCertFilePathByPkg", e);
			}
			if (!isSuc) {
				// The fallback builds the same layout by hand from the external storage root and
				// the requested package.
				String exatstorageroot = Environment.getExternalStorageDirectory().getAbsolutePath().trim();
				filePath = String.format("%s/Android/data/%s/files", exatstorageroot, packageName);
			}
			return filePath;
		}
	}

	@Override
	public void setCertFilePath(String newpath, String pathvalue) throws PNXOSException {

			String sdstatus = Environment.getExternalStorageState();
			if (!(Environment.MEDIA_MOUNTED.equals(sdstatus))) {
				throw new PNXOSException("C0000116", "无 sd存储，无法设置路径");
			}
	}

	@Override
	public String getDevIDFilter() {
		return DevUtil.getDevIDFilter(mcontext);
	}

	@Override
	public File getAnsiFile() {
		// Same directory choice as the mounted branch of assignStore, but without checking the
		// mount state.
		File file = mcontext.getExternalFilesDir(null);
		if (file == null) {
			file = StorageUtil.getExternalStorageAppFilesFile(mcontext);
		}
		return file;
	}

	@Override
	public byte[] getLicData() {
		// License values come from mctk.properties; a missing IP gives the empty string and a
		// missing port gives "0".
		return PropertiesUtil.getLicData();
	}

	@Override
	public String getLicIP() {
		return PropertiesUtil.getIP();
	}

	@Override
	public String getLicPort() {
		return PropertiesUtil.getPort();
	}

	@Override
	public String getLicvalidDate() {
		return PropertiesUtil.getvalidDate();
	}

	@Override
	public String getLicSignure() {
		return PropertiesUtil.getSignature();
	}

	@Override
	public boolean licISL() {
		return PropertiesUtil.isL();
	}

	@Override
	public String[] getWebCertList() {
		ResourceUtils resourceUtils = new ResourceUtils(mcontext.getResources(), "jitcert", true);
		return resourceUtils.getFiles();
	}

	@Override
	public InputStream getInputStreamByName(String name) {
		ResourceUtils resourceUtils = new ResourceUtils(mcontext.getResources(), "jitcert", true);
		try {
			// Asks for jitcert/<name>, for example jitcert/a.cer; an IOException is printed and
			// null is returned.
			return resourceUtils.getDataByFileName(mcontext.getResources(), "jitcert" + File.separator + name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getLocalPath() {
		return mcontext.getExternalFilesDir(null).getAbsolutePath();
	}

    @Override
    public String getLocalPath(String path) {
        // Example: path app.log gives <external storage root>/mctklog/app.log. The path is
        // appended unchecked, and no directory is created.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "mctklog" + File.separator + path;
    }

    @Override
	public void initLog() {
	}

}
