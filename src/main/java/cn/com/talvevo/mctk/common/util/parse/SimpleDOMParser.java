package cn.com.talvevo.mctk.common.util.parse;

import cn.com.talvevo.mctk.common.pojo.SimpleElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML reply into a SimpleElement tree (the root element is returned).
 */
public class SimpleDOMParser {

	public SimpleElement parse(Reader reader) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("XML can not be parsed", e);
		}
		return convert(doc.getDocumentElement());
	}

	private SimpleElement convert(Element element) {
		SimpleElement se = new SimpleElement(element.getTagName());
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
