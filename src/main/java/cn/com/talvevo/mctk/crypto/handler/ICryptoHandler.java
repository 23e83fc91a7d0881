package cn.com.talvevo.mctk.crypto.handler;

import cn.com.talvevo.mctk.common.handler.ICommonExtHandler;
import cn.com.talvevo.mctk.common.handler.ILoadEnv;
import cn.com.talvevo.mctk.common.handler.ISessionHandler;

/**
 * Key store access of the crypto module (signers, envelopes, symmetric crypto).
 */
public interface ICryptoHandler extends ICommonExtHandler, ILoadEnv, ISessionHandler {
}
