package cn.com.talvevo.mctk.common.handler;

/**
 * A handler the client context releases on reset().
 */
public interface IBaseHandler {

	void finalizes();
}
