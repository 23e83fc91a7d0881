/*
 * Gives callers one object for the platform services named by the implemented interfaces: settings
 * storage, device info, storage paths, certificate locations, license data, asset certificates and
 * log paths. createPnxContext is the only way to obtain one; it builds a PnxContextWrapper around
 * the given Android Context. Every method except getOS forwards unchanged to that wrapper. The
 * wrapper is fixed for the life of the instance, so all calls act on the Context passed at
 * creation.
 */
package cn.com.talvevo.mctk.os.context;

import android.content.Context;

import cn.com.talvevo.mctk.os.bussiness.IAuth;
import cn.com.talvevo.mctk.os.bussiness.ICert;
import cn.com.talvevo.mctk.os.bussiness.ICommon;
import cn.com.talvevo.mctk.os.bussiness.ICrypto;
import cn.com.talvevo.mctk.os.bussiness.ILic;
import cn.com.talvevo.mctk.os.bussiness.ILog;
import cn.com.talvevo.mctk.os.bussiness.INetwork;
import cn.com.talvevo.mctk.os.exception.PNXOSException;

import java.io.File;
import java.io.InputStream;

public class PnxContext implements IPnxContext, ICrypto, IAuth, ICert, ICommon, ILic, INetwork, ILog {

    private Context mContext;
    private PnxContextWrapper pnxContextWrapper;

	/**
	 * Each call makes a new instance with its own wrapper; nothing is cached.
	 */
	public static PnxContext createPnxContext(Context context) {
		return new PnxContext(context);
	}

	@Override
	public String getOS() {
		// The only answer computed here rather than by the wrapper.
		return "Android";
	}

	@Override
	public void setSettingsParam(String paramName, String paramValue) {
		pnxContextWrapper.setSettingsParam(paramName, paramValue);
	}

	@Override
	public String getSettingsParam(String paramName) {
		return pnxContextWrapper.getSettingsParam(paramName);
	}
	
	@Override
	public void SPUtilPut(String key, String value) {
		pnxContextWrapper.SPUtilPut(key, value);
	}

	@Override
	public String SPUtilget(String key, String value) {
		return pnxContextWrapper.SPUtilget(key, value);
	}

	@Override
	public void SpUtilRemve(String key) {
		pnxContextWrapper.SpUtilRemve(key);
	}

	@Override
	public String getAuthDevInfo() {
		return pnxContextWrapper.getAuthDevInfo();
	}

	@Override
	public void setSettingsParam(String paramName, String paramValue, String preferances) {
		pnxContextWrapper.setSettingsParam(paramName, paramValue, preferances);
	}

	@Override
	public String getSettingsParam(String paramName, String preferances) {
		return pnxContextWrapper.getSettingsParam(paramName, preferances);
	}

	@Override
	public void clearSettingsParam( String preferances) {
		pnxContextWrapper.clearSettingsParam(preferances);
	}

	@Override
	public String getAppPackage() {
		return pnxContextWrapper.getAppPackage();
	}

	@Override
	public String getExternalFilPath() {
		return pnxContextWrapper.getExternalFilPath();
	}

	@Override
	public boolean isJCE() {
		return pnxContextWrapper.isJCE();
	}

	@Override
	public String assignStore(String newpath) {
		// An empty path lets the wrapper choose internal or external app storage; a non-empty one
		// comes back unchanged.
		return pnxContextWrapper.assignStore(newpath);
	}

	@Override
	public void setAndroidContext() {
		pnxContextWrapper.setAndroidContext();
	}

	/**
	 * Throws C0000116 when external storage is not mounted; otherwise the path is handed to
	 * PKIConstant.
	 */
	@Override
	public void setModulCertFilePath(String newPath) throws PNXOSException {
		pnxContextWrapper.setModulCertFilePath(newPath);
	}
	
    /**
     * 配置模块证书路径
     *
     * @param modulePackage
     * @return
     * @throws PNXOSException
     */
	@Override
	public String getModulCertFilePathByPkg(String modulePackage) throws PNXOSException {
		// Returns, rather than sets, the external files path for the given package; throws
		// C0000116 when external storage is not mounted.
		return pnxContextWrapper.getModulCertFilePathByPkg(modulePackage);

	}

	/**
	 * Only checks that external storage is mounted, and throws C0000116 if it is not.
	 */
	@Override
	public void setCertFilePath(String newpath, String pathvalue) throws PNXOSException {
		pnxContextWrapper.setCertFilePath(newpath, pathvalue);
	}

	@Override
	public String getDevIDFilter() {
		return pnxContextWrapper.getDevIDFilter();
	}

	@Override
	public File getAnsiFile() {
		return pnxContextWrapper.getAnsiFile();
	}

	@Override
	public byte[] getLicData() {
		return pnxContextWrapper.getLicData();
	}

	@Override
	public String getLicIP() {
		return pnxContextWrapper.getLicIP();
	}

	@Override
	public String getLicPort() {
		return pnxContextWrapper.getLicPort();
	}

	@Override
	public String getLicvalidDate() {
		return pnxContextWrapper.getLicvalidDate();
	}

	@Override
	public String getLicSignure() {
		return pnxContextWrapper.getLicSignure();
	}

	@Override
	public boolean licISL() {
		return pnxContextWrapper.licISL();
	}

	private PnxContext() {
	}

    /**
     * The Context and the wrapper are set together here and are not changed afterwards by this
     * class.
     */
    private PnxContext(Context context) {
        this.mContext = context;
        pnxContextWrapper = new PnxContextWrapper(context);
    }

	@Override
	public String[] getWebCertList() {
		return pnxContextWrapper.getWebCertList();
	}

	@Override
	public InputStream getInputStreamByName(String name) {
		return pnxContextWrapper.getInputStreamByName(name);
	}

	@Override
	public String getLocalPath() {
		return pnxContextWrapper.getLocalPath();
	}

    @Override
    public String getLocalPath(String path) {
        return pnxContextWrapper.getLocalPath(path);
    }

	@Override
	public void initLog() {
		pnxContextWrapper.initLog();
	}
}
