/*
 * Singleton client context that sets up logging, the cache directory and the BC crypto provider,
 * checks the licence, and selects and initializes a hardware or software key store through an
 * IInitHandler. Callers obtain it from getInstance and then call findKeyType or initKeyStore;
 * getHandlerType and getStorageManager then expose the chosen store. Card handlers and observers
 * registered through add and addObserver are finalized or reset each time initKeyStore finishes
 * and whenever finalizes runs.
 */
package cn.com.talvevo.mctk.common.init;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.cipher.param.LoginKeyInfo;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.jce.JitJCEInterface;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.handler.HardHandler;
import cn.com.talvevo.mctk.common.handler.IBaseHandler;
import cn.com.talvevo.mctk.common.handler.IInitHandler;
import cn.com.talvevo.mctk.common.handler.SoftHandler;
import cn.com.talvevo.mctk.lincense.LicContext;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;
import cn.com.talvevo.mctk.lincense.util.LicUtil;
import cn.com.talvevo.mctk.log.LogConfig;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.exception.NetException;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.exception.PNXOSException;
import cn.com.talvevo.mctk.os.util.TextUtils;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PNXClientContext implements IObserver{
	
	public PNXClientContext(){
		// While singleMode is set, the first construction clears isFirst and any later
		// construction throws IllegalArgumentException.
		if (!isFirst && singleMode){
			throw new IllegalArgumentException("PNXClientContext is signle mode..");
		}
		
		if (isFirst && singleMode){
			isFirst = false;
		}
		
		loadLog();
	}
	
	private PnxContext context;
	
	private String TAG = "init";
	
	private IInitHandler keyStoreHandler;
	
	public List<IBaseHandler> handlerList;
	
	private String bind;
	
	public List<IObserver> PnxList;
	
	public PnxContext getContext() {
		return context;
	}
	
	
	
	public String getBind() {
		return bind;
	}

	private static PNXClientContext pnxclientContext;

	private static boolean singleMode = true;
	private static boolean isFirst = true;
	
	private static String pkgName = "";

	/**
	 * The first call builds the instance and does the one-time setup; later calls only replace
	 * context and bind, so the package name, cache directory and provider setup from the first
	 * context stay in effect.
	 */
	public static synchronized PNXClientContext getInstance(
			PnxContext context,String bind) {
		if (context == null) {
			throw new NullPointerException("PnxContext is null..");
		}
		if (pnxclientContext == null) {
			// Reading the holder field constructs the single instance, which runs loadLog while
			// pkgName still holds its initial value.
			pnxclientContext = PNXClientContextHolder.instance;
			pnxclientContext.context = context;
			MLog.init(pnxclientContext.context);
			pnxclientContext.bind = bind;
			pkgName = pnxclientContext.context.getAppPackage();
			pnxclientContext.assignStore();
			if (pnxclientContext.context.isJCE()) {
				JitJCEInterface.isAndroid = true;
			}
			MLog.i("init", "provider:"+Security.getProvider("BC"));
			// The BC provider is added only if none is registered yet, so an existing registration
			// is left untouched.
			if (Security.getProvider("BC") == null) {
				Security.addProvider(new BouncyCastleProvider());
			}
		} else {
			pnxclientContext.context = context;
			pnxclientContext.bind = bind;
		}
		return pnxclientContext;
	}

	private static class PNXClientContextHolder {
		static PNXClientContext instance = new PNXClientContext();
	}

	/**
	 * 通过服务端检查
	 * @throws PNXClientException
	 */
	public synchronized void register(String ip, int port)
			throws PNXClientException {
		try {
			// Licence and network failures both become PNXClientException carrying the original
			// code and message, but not the original exception as a cause.
			LicContext.getLincenseContext(context).check(ip, port);
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "register", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
		} catch (NetException e) {
			MLog.e(LicUtil.TAG, "register", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		}
	}

	/**
	 * 空实现，不使用
	 * @throws PNXClientException
	 */
	public synchronized void register(String ip, int port, String orgCode,
			String base64Cert) throws PNXClientException {
	}

	/**
	 * 初始化keystore
	 * 
	 * @throws PNXClientException
	 */
	public synchronized LoginKeyInfo findKeyType(
			List<String> keyStoreModeArry, List<String> inithardTypeArry)
			throws PNXClientException {
		// Both lists must be non-empty; a null or empty list is reported as NullPointerException
		// rather than PNXClientException.
		if (keyStoreModeArry == null || keyStoreModeArry.size() == 0) {
			MLog.e(TAG, "keyStoreModeArry == null");
			throw new NullPointerException("keyStoreModeArry == null");
		}
		if (inithardTypeArry == null || inithardTypeArry.size() == 0) {
			MLog.e(TAG, "inithardTypeArry == null");
			throw new NullPointerException("inithardTypeArry == null");
		}
		LoginKeyInfo usedKey = LoginKeyInfo.getInstance();
		// A previously chosen key is reused only if it matches the requested modes and hardware
		// types, and its init status is set to false because no new initialization happens here.
		if (usedKey.hasKey()) {
			if (usedKey.hasMatchKey(keyStoreModeArry, inithardTypeArry)) {
				usedKey.setInitStatus(false);
				return usedKey;
			} else {	
				MLog.e("findKeyType", "初始化key类型不匹配");
				throw new PNXClientException("C0000003", "初始化key类型不匹配");
			} 
		} else {
			boolean initKeyResult = false;;
			// Modes are tried in list order, each paired with the hardware type at the same index,
			// and the first one that initializes wins. With modes [SDKEY, STORAGEAREA] and types
			// [a, b], a failure of SDKEY with a leads to STORAGEAREA being tried with b. If the
			// type list is shorter, the unpaired modes fail inside the try and are skipped.
			for(int i = 0; i<keyStoreModeArry.size(); i++){
				try {
					initKeyStore(keyStoreModeArry.get(i), inithardTypeArry.get(i));
					initKeyResult = true;
					usedKey.setMode(keyStoreModeArry.get(i));
					usedKey.setInitStatus(initKeyResult);
					break;
				} catch (Exception e) {
					MLog.e(TAG, "keystoremode:"+keyStoreModeArry.get(i)+"==>",e);
					continue;
				} 
			}
			// C0000000 is thrown only after every mode has failed, each failure having been logged
			// above.
			if(!initKeyResult){
				MLog.e(TAG, "all mode:"+keyStoreModeArry+",init fail");
				throw new PNXClientException("C0000000");
			}
			return usedKey;
		}
		
	}
	
	public synchronized void initKeyStore(String keystoremode,String hardType) throws PNXClientException {
		// The licence check sits outside the try, so a licence failure leaves without finalizing
		// the current handler or running reset.
		checkL();

		if (TextUtils.isEmpty(keystoremode)){
			MLog.e(TAG, "KeyStoreMode is empty,will use default Configure. ");
			keystoremode = "STORAGEAREA";
		}
		
		// FEITIAN_USB_KEY is refused whenever isOverdue returns false.
		if("FEITIAN_USB_KEY".equals(hardType)&&!isOverdue()){
			throw new PNXClientException("C0000000","超过有效使用期限");
		}
		
		try {
			// An unknown mode reaches the else branch without finalizing anything, so the existing
			// handler stays active.
			if ("SDKEY".equals(keystoremode)) {
				// set sd key handler
				if (keyStoreHandler != null) {
					// The previous handler is released before it is replaced.
					keyStoreHandler.finalizes();
				}
				keyStoreHandler = new HardHandler();
			} else if ("STORAGEAREA".equals(keystoremode)) {
				// set store handler
				if (keyStoreHandler != null) {
					keyStoreHandler.finalizes();
				}
				keyStoreHandler = new SoftHandler();
			} else {
				throw new PNXClientException("C0000000", "unknow keystoremode");
			}

			keyStoreHandler.setContext(context);
			context.setAndroidContext();
			
			PKIConstant.setJHardType(hardType);

			keyStoreHandler.initialize();
		} catch (PNXClientException ex) {
			MLog.e(TAG, "initKeyStore PNXClientExceptions",ex);
			throw ex;
		} catch (Exception ex) {
			MLog.e(TAG, "initKeyStore Exception",ex);
			throw new PNXClientException("C0000000", ex);
		} finally {
			// reset runs on success and failure alike, so every registered card handler is
			// finalized and every observer reset each time this method gets past the licence
			// check.
			reset();
		}
	}

	private void loadLog() {
		LogConfig.logSwitch = true;
		LogConfig.fileSwitch = true;
		LogConfig.setLogLevel(LogConfig.ERROR);
		LogConfig.setSaveFileLevel(LogConfig.ERROR);
		LogConfig.CLEAR_SWITCH = true;
		LogConfig.DELAY_DATE = 10;
		LogConfig.apkPackage = pkgName;
	}

	private void assignStore() {
		// The context resolves the configured cache directory, and its result replaces the static
		// CACHEDIR so later readers see the resolved path.
		String path = context.assignStore(PNXConfigConstant.CACHEDIR);
		PNXConfigConstant.CACHEDIR = path;
		MLog.e("jitmodel", "CACHEDIR=>" + PNXConfigConstant.CACHEDIR);
	}

	private final void checkL() throws PNXClientException {
		try {
			LicContext.getLincenseContext(context).check();
		} catch (PNXLicException e) {
			MLog.e(LicUtil.TAG, "checkL", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorDesc());
		} catch (NetException e) {
			MLog.e(LicUtil.TAG, "checkL", e);
			throw new PNXClientException(e.getErrorCode(), e.getErrorMsg());
		}
	}
	
	public void finalizes(){
		if(keyStoreHandler!=null){
			keyStoreHandler.finalizes();
		}
		reset();
	}
	
	public void removeDefaultKey(){
		LoginKeyInfo.remove();
	}
	
	// 接口的实现类需继承 IBaseHandler
	public void add(IBaseHandler handler){
		// The list is created on first use and accepts duplicates, so a handler added twice is
		// finalized twice on each reset.
		if (handlerList == null) {
			handlerList = new ArrayList<IBaseHandler>();
		}
		handlerList.add(handler);
	}
	
	public void addObserver(IObserver obsever){
		if(PnxList==null){
			PnxList = new ArrayList<IObserver>();
		}
		PnxList.add(obsever);
	}
	
	@Override
	public void clearHandler() {
		throw new RuntimeException("stub");
	}
	@Override
	public void clearSupport() {
		throw new RuntimeException("stub");
	}
	@Override
	public void reset() {
		MLog.i(TAG, "-----------reset---------------");
		// 初始化要释放的对象
		if (handlerList != null) {
			// Handlers are finalized in registration order; an exception from one stops the loop
			// and skips the remaining handlers and all observers.
			for(int i = 0 ; i < handlerList.size() ; i++){
				handlerList.get(i).finalizes();
			}
		}

		if (PnxList != null) {
			for (int i = 0; i < PnxList.size(); i++) {
				PnxList.get(i).reset();
			}
		}
	}
	
	public Enum<HandlerTypeEnum> getHandlerType() throws PNXClientException{
		
		// Until initKeyStore has created a handler, code C0000203 is thrown.
		if (keyStoreHandler == null){
			throw new PNXClientException("C0000203");
		}
		
		return keyStoreHandler.getHandlerType();
	}
	
	public StorageManager getStorageManager() {
		// Unlike getHandlerType this has no guard, so initKeyStore must have created a handler
		// first.
		return keyStoreHandler.getStorageManager();
	}

	public void setJHardPassword(String password) {
		PKIConstant.setJHardPassword(password);
	}
	
	public void setJKeyInterface(String keyinterface) {
		PKIConstant.setJKeyInterface(keyinterface);
	}
	
	public void setModulCertFilePath(String path) throws PNXOSException{
		context.setModulCertFilePath(path);
	}
	
	public String getModulCertFilePathByPkg(String packageName) throws PNXOSException{
		return context.getModulCertFilePathByPkg(packageName);
	}
	
	// 当前日期早于截止日期时返回 true
	private boolean isOverdue(){
		// Today's date is formatted and parsed back, dropping the time of day, so both dates
		// compare at the start of the day; on the cut-off day itself they are equal and false is
		// returned.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
		try {
			String nowTime = df.format(new Date());
			Date startTime = df.parse(nowTime);
			Date endTime = df.parse("2018-10-31");
			long l = (endTime.getTime() - startTime.getTime()); 
			long day=l/(24*60*60*1000);	
			if(endTime.getTime()>startTime.getTime()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			// A parse failure also gives false, which initKeyStore treats as refusal for
			// FEITIAN_USB_KEY.
			e.printStackTrace();
			return false;
		}
	}
}
