/*
 * Keeps one process-wide crypto context that loads a soft or hard crypto handler and then hands
 * out cached signer, envelope and system-crypto objects. getInstance builds the instance on the
 * first call, runs the inherited loadHandler and registers the instance as an observer of the
 * client context. Later calls reuse the instance and only refresh the stored context and bind.
 * Most create methods reuse their cached object but set the current context, bind and handler on
 * it at every call. reset drops the handler, the cached objects and the singleton, so the next
 * getInstance builds everything again.
 */
package cn.com.talvevo.mctk.crypto;

import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.handler.SoftHandler;
import cn.com.talvevo.mctk.crypto.support.Enevlope;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7SignerAndroid;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

/**
 * MCTK Context管理类，负责初始化密码上下文，并向上层提供密码组件实例化对象
 */
public class PNXCryptoContext extends PnxBaseContext implements IObserver {

	// 密码上下文单例
	private static PNXCryptoContext pnxCryptoContext;

	/**
	 * Set by loadSoftHandler or loadHardHandler and set to null by clearHandler, so a create call
	 * made after clearing hands out objects that have a null handler.
	 */
	private ICryptoHandler cryptoHandler;

	private PKCS7Signer pKCS7Signer = null;

	private PKCS1Signer pKCS1Signer = null;

	private Enevlope enevlope = null;
	
	private PKCS7SignerAndroid pKCS7SignerAndroid = null;

	private SysCrypto sysCrypto = null;

	/**
	 * Both context and bind may be replaced by later getInstance calls, and each create call
	 * passes their current values through setbind.
	 */
	private PnxContext context;

	private String bind;

	private PNXCryptoContext(PNXClientContext pContext) {
		super(pContext);
	}

	/**
	 * @Title: getVersion
	 * @Description: 获取版本号
	 * @return String 版本号
	 */
	@Override
	public String getVersion() {
		return "MCTK_Crypto_1.0.0";
	}

	// 软实现
	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext pnxClientContext) {
		// The soft and hard loaders differ only in the handler class they build; both copy the
		// bind, the context and the storage manager from the client context.
		cryptoHandler = new SoftHandler(pnxClientContext);
		cryptoHandler.setBind(pnxClientContext.getBind());
		cryptoHandler.setContext(pnxClientContext.getContext());
		cryptoHandler.setStorageManager(pnxClientContext.getStorageManager());
		return cryptoHandler;
	}

	// 硬实现
	@Override
	public ILoadEnv loadHardHandler(PNXClientContext pnxClientContext) {
		cryptoHandler = new HardHandler(pnxClientContext);
		cryptoHandler.setBind(pnxClientContext.getBind());
		cryptoHandler.setContext(pnxClientContext.getContext());
		cryptoHandler.setStorageManager(pnxClientContext.getStorageManager());
		return cryptoHandler;
	}

	/**
	 * 密码上下文实例化方法 <br>
	 * 请传递PNXClientContext对象<code>PNXClientContext pContext</code>
	 *
	 * @param pContext
	 *            上下文参数对象
	 * @return 上下文实例
	 * @throws PNXClientException
	 */

	public synchronized static PNXCryptoContext getInstance(
			PNXClientContext pContext) throws PNXClientException {

		// On later calls only a non-null context and a non-empty bind replace the stored values.
		// The handler is not reloaded, so other settings in a new PNXClientContext are not
		// applied.
		if (pnxCryptoContext != null ) {
			if(pContext.getContext() != null){
				pnxCryptoContext.context = pContext.getContext();
			}
			if(!TextUtils.isEmpty(pContext.getBind())){
				pnxCryptoContext.bind = pContext.getBind();
			}
			return pnxCryptoContext;
		} 
		MLog.i("PNXCryptoContext", "new getInstance.........");
		pnxCryptoContext = new PNXCryptoContext(pContext);
		pnxCryptoContext.context = pContext.getContext();
		pnxCryptoContext.bind = pContext.getBind();
		try {
			// If loading fails, the static field is reset to null so the next call starts over and
			// does not return an instance that has no handler.
			pnxCryptoContext.loadHandler(pContext);
		} catch (PNXClientException e) {
			pnxCryptoContext = null;
			throw e;
		}
		// The observer is registered only after a successful load, so a failed attempt leaves
		// nothing registered.
		pContext.addObserver(pnxCryptoContext);

		return pnxCryptoContext;
	}

	public PKCS7Signer createPKCS7Signer() {

		// The signer is built once and reused, and its bind and handler are set again on every
		// call so it picks up values that getInstance has refreshed.
		if (pKCS7Signer == null) {
			pKCS7Signer = new PKCS7Signer(); 
		}
		pKCS7Signer.setbind(context, bind);
		pKCS7Signer.setHandler(cryptoHandler);
		return pKCS7Signer;
	}
	
	public PKCS7Signer createPKCS7Signer(String signType , String digestAlg) {

		// signType and digestAlg are applied to the cached signer too.
		if (pKCS7Signer == null) {
			pKCS7Signer = new PKCS7Signer(signType,digestAlg);
		}
		pKCS7Signer.setSignType(signType);
		pKCS7Signer.setDigestAlg(digestAlg);
		pKCS7Signer.setbind(context, bind);
		pKCS7Signer.setHandler(cryptoHandler);
		return pKCS7Signer;
	}

	public PKCS1Signer createPKCS1Signer() {
		
		if (pKCS1Signer == null) {
			pKCS1Signer = new PKCS1Signer();
		}
		pKCS1Signer.setbind(context, bind);
		pKCS1Signer.setHandler(cryptoHandler);

		return pKCS1Signer;
	}
	
	public PKCS1Signer createPKCS1Signer(String digestAlg) {
		
		if (pKCS1Signer == null) {
			pKCS1Signer = new PKCS1Signer(context,bind,digestAlg);
		}
		// digestAlg is applied to the cached signer too.
		pKCS1Signer.setDigestAlg(digestAlg);
		pKCS1Signer.setbind(context, bind);
		pKCS1Signer.setHandler(cryptoHandler);

		return pKCS1Signer;
	}

	public Enevlope createEnevlope() {
		
		if (enevlope == null) {
			enevlope = new Enevlope();
		}
		enevlope.setbind(context, bind);
		enevlope.setHandler(cryptoHandler);
		return enevlope;
	}
	
	/**
	 * This is the only create method that sets neither bind nor handler on the object it returns.
	 */
	public PKCS7SignerAndroid createpKCS7SignerAndroid() {
		if (pKCS7SignerAndroid == null) {
			pKCS7SignerAndroid = new PKCS7SignerAndroid();
		}
		return pKCS7SignerAndroid;
	}
	
	public SysCrypto createSysCrypto() {
		
		if (sysCrypto == null) {
			sysCrypto = new SysCrypto();
		}
		sysCrypto.setbind(context, bind);
		sysCrypto.setHandler(cryptoHandler);
		return sysCrypto;
	}

	@Override
	public void reset() {
		MLog.i("reset","....PNXCryptoContext clear...");
		clearHandler();
		clearSupport();
		// The next getInstance builds a new instance. Objects handed out earlier keep whatever
		// bind and handler they were last given.
		pnxCryptoContext = null;
	}

	@Override
	public void clearHandler() {
		MLog.i("PNXCryptoContext", "-----------------cryptoHandler clear --------------");
		cryptoHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXCryptoContext", "-----------------pKCS7Signer clear --------------");
		pKCS7Signer = null;
		MLog.i("PNXCryptoContext", "-----------------pKCS1Signer clear --------------");
		pKCS1Signer = null;
		MLog.i("PNXCryptoContext", "-----------------enevlope clear --------------");
		enevlope = null;
		MLog.i("PNXCryptoContext", "-----------------pKCS7SignerAndroid clear --------------");
		pKCS7SignerAndroid = null;
		MLog.i("PNXCryptoContext", "-----------------sysCrypto clear --------------");
		sysCrypto = null;
	}
}
