package cn.com.talvevo.mctk.common.manager;

import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.Serializable;

/**
 * Base of the toolkit's managers: the context and bind flag they work with, and the error code of
 * the last failed call (cleared by reset()).
 */
public class BaseManager implements Serializable {

	private static final long serialVersionUID = 1L;

	protected PnxContext context;

	protected String bind;

	private String errorCode;

	protected void reset() {
		this.errorCode = null;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setBind(PnxContext context, String bind) {
		this.context = context;
		this.bind = bind;
	}
}
