/*
 * Holds the handler type, context and bind value shared by the key-store handlers; subclasses fix
 * the type in their constructors, and PNXClientContext sets the context before calling initialize.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.mctk.os.context.PnxContext;

public class InitHandler {
	protected Enum<HandlerTypeEnum> handlerType = null;
	protected PnxContext mContext;
	protected String bind;
	
	public void setHandlerType(Enum<HandlerTypeEnum> type){
		this.handlerType = type;
	}
	
	public Enum<HandlerTypeEnum> getHandlerType(){
		return this.handlerType;
	}
	
	public void setContext(PnxContext ctx){
		this.mContext = ctx;
	}
	
	public void setBind(String bind) {
		this.bind = bind;
	}
	
	public PnxContext getContext(){
		return this.mContext;
	}
}
