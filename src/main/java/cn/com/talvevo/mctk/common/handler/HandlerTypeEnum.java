package cn.com.talvevo.mctk.common.handler;

/**
 * Kind of key store behind the handlers: soft (BKS and files) or hardware ("HADR").
 */
public enum HandlerTypeEnum {
	SOFT, HADR
}
