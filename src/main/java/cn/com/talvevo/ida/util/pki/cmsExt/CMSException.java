/*
 * Checked exception carrying only a message, raised while processing CMS content.
 */
package cn.com.talvevo.ida.util.pki.cmsExt;

/**
 * 处理CMS内容时的异常。
 */
public class CMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public CMSException(String msg) {
		super(msg);
	}
}
