package cn.com.talvevo.mctk.common.init;

/**
 * A context that the client context resets after the key store is (re)initialised.
 */
public interface IObserver {

	void reset();

	void clearHandler();

	void clearSupport();
}
