package cn.com.talvevo.mctk.common.pojo;

/**
 * An element of a parsed XML reply: tag, text, attributes and child elements (of this class when
 * made by this package's SimpleDOMParser).
 */
public class SimpleElement extends cn.com.talvevo.mctk.auth.pojo.SimpleElement {

	public SimpleElement(String tagName) {
		super(tagName);
	}
}
