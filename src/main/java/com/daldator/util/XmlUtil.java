package com.daldator.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * XPath reads on XML text and on JDOM elements.
 */
public class XmlUtil {

  /**
   * Parses xml; a null text or a text that is no XML gives a JDOMException.
   */
  private static Document parse(String xml) throws JDOMException {
    try {
      return new SAXBuilder().build(new StringReader(Util.getString(xml, "")));
    } catch (IOException e) {
      throw new JDOMException("Cannot read the XML", e);
    }
  }

  public static Object getSingleNode(String xml, String xpath) throws JDOMException {
    return XPath.selectSingleNode(parse(xml), xpath);
  }

  public static List<?> getNodeList(String xml, String xpath) throws JDOMException {
    return XPath.selectNodes(parse(xml), xpath);
  }

  public static Object getSingleNode(Element element, String xpath) throws JDOMException {
    return XPath.selectSingleNode(element, xpath);
  }

  @SuppressWarnings("unchecked")
  public static List<Element> getNodeList(Element element, String xpath) throws JDOMException {
    return XPath.selectNodes(element, xpath);
  }

  /**
   * @return an element's text, an attribute's value, a String as it is, else null
   */
  public static String getStringNode(Object node) {
    if (node instanceof Element) {
      return ((Element)node).getText();
    }
    if (node instanceof Attribute) {
      return ((Attribute)node).getValue();
    }
    return node instanceof String ? (String)node : null;
  }

  /**
   * @return the text of what xpath selects in element, or null when the expression fails
   */
  public static String getString(Element element, String xpath) {
    try {
      return getStringNode(getSingleNode(element, xpath));
    } catch (JDOMException e) {
      return null;
    }
  }

  /**
   * @return the W3C date that xpath selects in element, or defaultValue when there is none
   */
  public static Date getDate(Element element, String xpath, Date defaultValue) {
    Date date = DateUtil.parseW3cDate(getString(element, xpath));
    return date == null ? defaultValue : date;
  }
}
