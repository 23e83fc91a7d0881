package cn.com.talvevo.mctk.lincense.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a parsed XML reply: tag, text and child elements.
 */
public class SimpleElement {

	private String tagName;
	private String text;
	private final List<SimpleElement> children = new ArrayList<SimpleElement>();

	public SimpleElement(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the child elements (SimpleElement), in document order
	 */
	public Object[] getChildElements() {
		return children.toArray();
	}

	public void addChildElement(SimpleElement element) {
		children.add(element);
	}
}
