/*
 * Parses License XML with the default DOM builder and gathers every element that has no child
 * elements into a map from tag name to trimmed text. The tree is walked depth-first in document
 * order, so a tag name that appears more than once keeps its last value. init must run before
 * getNodesValue, and calling init again adds to the same map.
 */
package cn.com.talvevo.license;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析已验证的 License XML：每个只含文本的元素按 元素名 -> 文本 放入表中。
 */
public class LicenseParser {

	private final Hashtable<String, String> nodesValue = new Hashtable<String, String>();

	/**
	 * @param xml License 的 XML 内容
	 * @throws Exception XML 无法解析
	 */
	public void init(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new ByteArrayInputStream(xml));
		collect(doc.getDocumentElement());
	}

	private void collect(Element element) {
		NodeList children = element.getChildNodes();
		boolean hasElement = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hasElement = true;
				collect((Element) child);
			}
		}
		// Only leaf elements are stored, so text inside parent elements is skipped; an empty leaf
		// is stored as an empty string.
		if (!hasElement) {
			nodesValue.put(element.getTagName(), element.getTextContent().trim());
		}
	}

	/**
	 * @return 元素名 -> 文本
	 */
	public Hashtable getNodesValue() {
		return nodesValue;
	}
}
