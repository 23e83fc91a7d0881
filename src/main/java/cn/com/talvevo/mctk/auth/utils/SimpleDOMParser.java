package cn.com.talvevo.mctk.auth.utils;

import cn.com.talvevo.mctk.auth.pojo.SimpleElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses an XML reply into a SimpleElement tree (the root element is returned).
 */
public class SimpleDOMParser {

	public SimpleElement parse(Reader reader) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Android's parser knows no such feature and reads no external entities
			}
			doc = factory.newDocumentBuilder().parse(new InputSource(reader));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("XML can not be parsed", e);
		}
		return convert(doc.getDocumentElement());
	}

	/**
	 * @return a new element of the given tag; a subclass makes its own package's elements
	 */
	protected SimpleElement newElement(String tag) {
		return new SimpleElement(tag);
	}

	private SimpleElement convert(Element element) {
		SimpleElement se = newElement(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			se.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				se.addChildElement(convert((Element) node));
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		se.setText(text.toString().trim());
		return se;
	}
}
