package com.dornemex.bos.qing.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds, reads and writes IXmlElement trees over the JDK's DOM parser and serializer.
 */
public class XmlUtil {

	public static IXmlElement createNode(String tagName) {
		return new XmlElement(tagName);
	}

	/**
	 * Parses the stream and returns its root element. The stream is not closed.
	 */
	public static IXmlElement loadRootElement(InputStream in) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// With this feature any DOCTYPE makes parse fail with SAXException, so no DTD or external
		// entity is ever read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);
		// Only the root element is kept; comments or processing instructions outside it are
		// dropped.
		return fromDom(doc.getDocumentElement());
	}

	/**
	 * Writes the element as a UTF-8 XML document. The stream is not closed.
	 */
	public static void save(IXmlElement element, OutputStream out) throws IOException {
		try {
			// This builder only creates an empty document; nothing is parsed here.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(toDom(doc, element));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (ParserConfigurationException e) {
			// Both configuration and transform failures surface as IOException with the cause
			// kept, so callers handle one checked type.
			throw new IOException(e);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the int as an attribute only when it is not 0, the value a missing attribute reads as.
	 */
	public static void writeAttrIntWhenExist(IXmlElement element, String attr, int value) {
		// For example, 5 writes "5" and 0 writes nothing. Either way a reader that treats a
		// missing attribute as 0 gets the right value back. An attribute already set on the
		// element is left as it was when the value is 0.
		if (value != 0) {
			element.setAttribute(attr, String.valueOf(value));
		}
	}

	private static IXmlElement fromDom(Element domElement) {
		IXmlElement element = new XmlElement(domElement.getTagName());
		NamedNodeMap attrs = domElement.getAttributes();
		// The factory is not namespace-aware, so names are copied as written, prefixes included,
		// and xmlns declarations arrive as ordinary attributes.
		for (int i = 0, n = attrs.getLength(); i < n; i++) {
			Attr attr = (Attr) attrs.item(i);
			element.setAttribute(attr.getName(), attr.getValue());
		}
		NodeList nodes = domElement.getChildNodes();
		for (int i = 0, n = nodes.getLength(); i < n; i++) {
			Node node = nodes.item(i);
			// Only element children are copied, so text, CDATA and comments inside an element are
			// lost and text content does not survive a load and save.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				element.addChild(fromDom((Element) node));
			}
		}
		return element;
	}

	private static Element toDom(Document doc, IXmlElement element) {
		Element domElement = doc.createElement(element.getName());
		// Any other IXmlElement implementation makes this cast throw ClassCastException. Reading
		// the field directly writes the attributes in the order they were set.
		XmlElement xml = (XmlElement) element;
		for (Map.Entry<String, String> attr : xml.attributes.entrySet()) {
			domElement.setAttribute(attr.getKey(), attr.getValue());
		}
		for (IXmlElement child : element.getChildren()) {
			domElement.appendChild(toDom(doc, child));
		}
		return domElement;
	}

	private static class XmlElement implements IXmlElement {
		private String name;
		/**
		 * Insertion order is kept, so attributes are saved in the order they were set or loaded.
		 */
		private final Map<String, String> attributes = new LinkedHashMap<String, String>();
		/**
		 * getChildren returns this list itself, so a caller that adds to or removes from it
		 * changes the tree.
		 */
		private final List<IXmlElement> children = new ArrayList<IXmlElement>();

		XmlElement(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getAttribute(String attrName) {
			return attributes.get(attrName);
		}

		@Override
		public void setAttribute(String attrName, String value) {
			// A null value leaves no attribute, so it reads back as null.
			if (value == null) {
				attributes.remove(attrName);
			} else {
				attributes.put(attrName, value);
			}
		}

		@Override
		public void addChild(IXmlElement child) {
			children.add(child);
		}

		@Override
		public IXmlElement getChild(String childName) {
			for (IXmlElement child : children) {
				// Names are compared exactly, case included, and the first match in insertion
				// order wins.
				if (child.getName().equals(childName)) {
					return child;
				}
			}
			return null;
		}

		@Override
		public List<IXmlElement> getChildren() {
			return children;
		}

		@Override
		public List<IXmlElement> searchChildren(String childName) {
			// A new list is built on each call, empty when nothing matches, so changing it leaves
			// the element untouched.
			List<IXmlElement> found = new ArrayList<IXmlElement>();
			for (IXmlElement child : children) {
				if (child.getName().equals(childName)) {
					found.add(child);
				}
			}
			return found;
		}
	}
}
