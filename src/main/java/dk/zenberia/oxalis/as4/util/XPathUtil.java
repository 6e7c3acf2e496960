/*
 * Static helpers that run XPath expressions against a DOM Document, using an XPath the caller has
 * already given a namespace context. Each call compiles the expression anew.
 */
package dk.zenberia.oxalis.as4.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtil {
	private static Logger logger = LoggerFactory.getLogger(XPathUtil.class);
	
	private XPathUtil() {
		
	}
	
	/**
	 * Returns the text of the first matching node. No match or an invalid expression gives
	 * defaultValue, and the second case is logged as a warning. A match with empty text returns
	 * "", not the default.
	 */
	public static String evaluateXPath(Document document, XPath xpath, String xpathExpression, String defaultValue) {
		try {
			Node node = evaluateXPathNode(document, xpath, xpathExpression);
			if (node == null) {
				return defaultValue;
			}
			return node.getTextContent();
		} catch (XPathExpressionException e) {
            logger.warn("Error evaluating xpath expression {}: {}", xpathExpression, e.getMessage());
			return defaultValue;
		}
	}
	
	/**
	 * NODE evaluation yields the first match in document order, or null when nothing matches.
	 */
	public static Node evaluateXPathNode(Document document, XPath xpath, String xpathExpression) throws XPathExpressionException {
        return (Node) xpath.compile(xpathExpression).evaluate(document, XPathConstants.NODE);
	}
	
	/**
	 * NODESET returns every match, possibly an empty list.
	 */
	public static NodeList evaluateXPathNodeList(Document document, XPath xpath, String xpathExpression) throws XPathExpressionException {
        return (NodeList) xpath.compile(xpathExpression).evaluate(document, XPathConstants.NODESET);
	}
}
