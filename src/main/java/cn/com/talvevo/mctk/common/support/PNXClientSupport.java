/*
 * Base class that wraps a BaseManager subclass and turns the manager's current error code into
 * readable text. Subclasses supply their own message lookup through getErrorInfo, and getErrorDesc
 * falls back to the shared ExceptionCodeDec table when that lookup yields nothing.
 */
package cn.com.talvevo.mctk.common.support;

import cn.com.talvevo.mctk.common.constant.ExceptionCodeDec;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.os.context.PnxContext;
import cn.com.talvevo.mctk.os.util.TextUtils;

public abstract class PNXClientSupport<T extends BaseManager> {

    protected T pnxManager = null;
    protected PnxContext context;
    protected String bind;

    public PNXClientSupport(T baseManger) {
        pnxManager = baseManger;
    }

    public PnxContext getContext() {
        return context;
    }

    public void setContext(PnxContext context) {
        this.context = context;
    }

    public String getErrorCode() {
        return pnxManager.getErrorCode();
    }

    public String getErrorDesc() {
        String errCode = getErrorCode();
        String errMsg = getErrorInfo(errCode);
        // A null or empty subclass message triggers the fallback, so getErrorInfo may return null
        // for codes it does not know.
        if (TextUtils.isEmpty(errMsg)) {
            errMsg = ExceptionCodeDec.getDec(errCode);
        }
        return errMsg;
    }

    protected abstract String getErrorInfo(String errorCode);
    
    public void setbind(PnxContext context, String bind){
        pnxManager.setBind(context, bind);
    }

}
