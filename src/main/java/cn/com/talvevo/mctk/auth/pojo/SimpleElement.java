package cn.com.talvevo.mctk.auth.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed XML reply: tag, text, attributes and child elements.
 */
public class SimpleElement {

	private String tagName;
	private String text;
	private final List<SimpleElement> children = new ArrayList<SimpleElement>();
	private final Map<String, String> attributes = new HashMap<String, String>();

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
	 * @return the attribute's value, or null when the element has none of that name
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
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
