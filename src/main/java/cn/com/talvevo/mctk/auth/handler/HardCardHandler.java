package cn.com.talvevo.mctk.auth.handler;

import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.handler.HardHandler;

/**
 * Authentication with a key on a hardware card: the crypto module's hardware handler.
 */
public class HardCardHandler extends HardHandler implements IAuthHandler {

	public HardCardHandler(PNXClientContext pContext) {
		super(pContext);
	}
}
