/*
 * Keeps one process-wide certificate context that holds the current PnxContext, bind string and
 * certificate handler. getInstance builds it once, runs the inherited loadHandler, and registers
 * it as an observer of the client context. Later calls only refresh the context and bind. Each of
 * the two load overrides builds a handler and stores it in certHandler. The create methods return
 * cached support objects rewired with the current values. reset drops the handler, the cert
 * support and the singleton, so the next getInstance rebuilds everything.
 */
package cn.com.talvevo.mctk.cert;

import cn.com.talvevo.mctk.cert.handler.HardHandler;
import cn.com.talvevo.mctk.cert.handler.ICertHandler;
import cn.com.talvevo.mctk.cert.handler.SoftHandler;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.cert.support.UIASCertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.init.IObserver;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.common.init.PnxBaseContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

public class PNXCertContext extends PnxBaseContext implements IObserver {

	private String TAG = PNXCertContext.class.getSimpleName();
	private static PNXCertContext pnxcertContext;


	private PnxContext mContext;
		private String bind;

	private CertSupport certSupport;
	private ICertHandler certHandler;

	private PNXCertContext(PNXClientContext pContext) {
		super(pContext);
	}

	@Override
	public String getVersion() {
		return "MCTK_CERT_1.0.0";
	}

	/**
	 * Both loaders overwrite certHandler, so supports receive whichever handler was loaded last.
	 */
	@Override
	public ILoadEnv loadSoftHandler(PNXClientContext pnxClientContext) {
		certHandler = new SoftHandler(pnxClientContext);
		certHandler.setBind(pnxClientContext.getBind());
		certHandler.setContext(pnxClientContext.getContext());
		certHandler.setStorageManager(pnxClientContext.getStorageManager());
		return certHandler;
	}

	@Override
	public ILoadEnv loadHardHandler(PNXClientContext pnxClientContext) {
		certHandler = new HardHandler(pnxClientContext);
		certHandler.setBind(pnxClientContext.getBind());
		certHandler.setContext(pnxClientContext.getContext());
		certHandler.setStorageManager(pnxClientContext.getStorageManager());
		return certHandler;
	}

	/**
	 * 入口
	 */
	public synchronized static PNXCertContext getInstance(
			PNXClientContext pContext) throws PNXClientException {

		// Existing instance: a null context or empty bind leaves the previous value in place, and
		// the handler is not reloaded.
		if (pnxcertContext != null) {
			if (pContext.getContext() != null) {
				pnxcertContext.mContext = pContext.getContext();
			}

			if (!TextUtils.isEmpty(pContext.getBind())) {
				pnxcertContext.bind = pContext.getBind();
			}

			return pnxcertContext;
		}
		MLog.i("PNXCertContext", "new getInstance.........");
		pnxcertContext = new PNXCertContext(pContext);
		pnxcertContext.mContext = pContext.getContext();
		pnxcertContext.bind = pContext.getBind();

		try {

			pnxcertContext.loadHandler(pContext);

		} catch (PNXClientException e) {
			// Clearing the singleton on failure makes the next call retry construction instead of
			// returning an instance with no handler.
			pnxcertContext = null;
			throw e;
		}

		// Registration happens once, only after a successful first build.
		pContext.addObserver(pnxcertContext);

		return pnxcertContext;
	}

	/**
	 * One CertSupport is reused and rewired on every call, so context or bind changes made through
	 * getInstance reach it.
	 */
	public synchronized CertSupport createCertSupport() {

		if (certSupport == null) {
			certSupport = new CertSupport();
		}

		certSupport.setbind(mContext,bind);
		certSupport.setCertHandler(certHandler);
		return certSupport;
	}

	/**
	 * Wiring happens only when the object is first created; later calls ignore the arguments, and
	 * a null context or bind skips setbind.
	 */
	@Deprecated
	public synchronized CertSupport getCertSupport(PnxContext mcontext,String bind) {

		if (certSupport == null) {
			certSupport = new CertSupport();
			if(mcontext!=null&&bind!=null){
				certSupport.setbind(mcontext, bind);
			}
			certSupport.setCertHandler(certHandler);
		}
		return certSupport;
	}


	/**
	 * UIAS专用
	 */
	private UIASCertSupport uiasCertSupport;

	/**
	 * Same reuse-and-rewire pattern as createCertSupport, applied to the UIAS-specific support.
	 */
	public UIASCertSupport createUIASCertSupport() {
		if (uiasCertSupport == null) {
			uiasCertSupport = new UIASCertSupport();
		}
		uiasCertSupport.setbind(mContext, bind);
		uiasCertSupport.setCertHandler(certHandler);
		return uiasCertSupport;
	}

	/**
	 * uiasCertSupport is not cleared here, but the whole instance is dropped, so the next
	 * getInstance starts fresh.
	 */
	@Override
	public void reset() {
		MLog.i("PNXCertContext", "....PNXCertContext clear...");
		clearHandler();
		clearSupport();
		pnxcertContext = null;
	}

	@Override
	public void clearHandler() {
		MLog.i("PNXCertContext", "....certHandler clear...");
		certHandler = null;
	}

	@Override
	public void clearSupport() {
		MLog.i("PNXCertContext", "....certSupport clear...");
		certSupport = null;
	}

}
