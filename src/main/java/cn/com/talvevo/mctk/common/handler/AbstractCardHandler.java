/*
 * Base for card handlers that add themselves to a PNXClientContext when constructed, so the
 * context's reset calls their finalizes. Key-entry lookups are passed on to an ICommonExtHandler,
 * and getSession opens a crypto session chosen by the handler type. Subclasses supply init and
 * destory; finalizes drops the delegate and then calls destory.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.util.List;

public abstract class AbstractCardHandler implements IBaseHandler{
	protected String bind;
	protected Enum<HandlerTypeEnum> handlerType = null;
	protected PnxContext mContext;
	protected ICommonExtHandler extHandler;
	
	public AbstractCardHandler(PNXClientContext pContext){
		// init runs from this constructor, before the subclass's own field initializers run, and
		// the handler joins the context's list only after init returns.
		init();
		pContext.add(this);
	}
	public abstract void init();
	public abstract void destory();
	
	public Session getSession() throws PKIException {
		Session session = null;
		// Only the HADR type opens the hardware session; any other value, including null,
		// initializes the JSOFT_LIB library on every call and then opens a session on it.
		if (this.handlerType == HandlerTypeEnum.HADR) {
			session = JCrypto.getInstance().openSession("JHARD_ANDROID");
		} else {
			JCrypto jcrypto = JCrypto.getInstance();
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			session = jcrypto.openSession("JSOFT_LIB");
		}
		return session;
	}
	
	public void setHandlerType(Enum<HandlerTypeEnum> type){
		this.handlerType = type;
	}
	
	public Enum<HandlerTypeEnum> getHandlerType(){
		return this.handlerType;
	}
	
	public void setContext(PnxContext ctx){
		this.mContext = ctx;
	}
	public PnxContext getContext(){
		return this.mContext;
	}
	
	public void setBind(String sbind){
		this.bind = sbind;
	}
	public String getBind(){
		return bind;
	}
	
	public void finalizes(){
		// handlerType must be set before this runs, because its name is read for the log line;
		// after this the delegating key-entry methods have no extHandler to call.
		MLog.i("finalizes",String.format("handlerType:%s,finalizes",handlerType.name()));
		extHandler = null;
		destory();
	}
	
	public List<KeyEntry> getKeyEntryList()throws Exception{
		return extHandler.getKeyEntryList();
	}
	
	public KeyEntry getKeyEntry(String alias, String rsposw)throws Exception{
		return extHandler.getKeyEntry(alias, rsposw);
	}
	
	public void setPrivateKeyPassWord(String res)throws PNXClientException{
		extHandler.setPrivateKeyPassWord(res);
	}
	public KeyEntry getPublicKeyEntry(String alias)throws Exception {
		return  extHandler.getPublicKeyEntry(alias);
	}
	
	public KeyEntry getPublicEncKeyEntry(String alias) throws Exception{
		return extHandler.getPublicEncKeyEntry(alias);
	}
	
	public KeyEntry queryKeyEntry(String keyId, String respw) throws Exception{
		return extHandler.queryKeyEntry(keyId,respw);
	}
}
