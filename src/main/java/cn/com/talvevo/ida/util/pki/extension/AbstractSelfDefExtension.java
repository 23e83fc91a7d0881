package cn.com.talvevo.ida.util.pki.extension;

/**
 * 自定义扩展项的基类：保存扩展项OID与是否关键，取值与编码由子类完成。
 */
public abstract class AbstractSelfDefExtension implements Extension {

	/** 扩展项OID */
	protected String OID;

	/** 是否关键 */
	protected boolean critical;
}
