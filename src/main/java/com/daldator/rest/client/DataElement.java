/*
 * Wraps one data XML element from a resource and reads its attributes and named field children on
 * demand. Id, url, main language, type and the three dates are cached in fields once found, while
 * title and field lookups evaluate XPath on each call. Static factories wrap the data elements
 * found under a given parent path (by default /dataset) or the single root /data element.
 */
package com.daldator.rest.client;

import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class DataElement {

  private Element       element;
  private ClientSession session;

  /**
   * Lazy caches: null means not read yet or absent, so a missing value is looked up again on every
   * call.
   */
  private String        id       = null;
  private String        url      = null;
  private String        mainLanguage = null;
  private Date          pdate    = null;
  private Date          cdate    = null;
  private Date          mdate    = null;
  private String        type     = null;
  private Relateds      relateds = null;

  public DataElement(Element element, ClientSession cs) {
    this.element = element;
    this.session = cs;
  }

  public String getId() {
    if (id == null) {
      Attribute att = element.getAttribute("id");
      if (att != null) {
        id = att.getValue();
      }
    }
    return id;
  }

  public String getUrl() {
    if (url == null) {
      Attribute att = element.getAttribute("url");
      if (att != null) {
        url = att.getValue();
      }
    }
    return url;
  }

  public String getMainLanguage() {
    if (mainLanguage == null) {
      // An XPath string() expression, so the cached value is the field's text rather than the
      // element.
      mainLanguage = XmlUtil.getString(element, "string(./field[@name='mainLanguage'])");
    }
    return mainLanguage;
  }

  public String getTitle() {
    try {
      // A new XPath is compiled on each call; the string() form makes selectSingleNode return the
      // field text as a String.
      return (String)XPath.newInstance("string(./field[@name='title'])").selectSingleNode(element);
    } catch (JDOMException e) {
      return null;
    }
  }

  public Element getAbstractField() {
    try {
      return (Element)XmlUtil.getSingleNode(element, "./field[@abstract='true']");
    } catch (JDOMException e) {
      return null;
    }
  }

  /**
   * Reads the abstract field's mlField attribute, the same name getMLField follows.
   */
  public String getAbstractMLName() {
    return XmlUtil.getString(element, "./field[@abstract='true']/@mlField");

  }

  public Element getField(String name) {
    try {
      // First field child whose name attribute equals name; a JDOMException gives null.
      return (Element)XmlUtil.getSingleNode(element, "./field[@name='" + name + "']");
    } catch (JDOMException e) {
      return null;
    }
  }

  public String getFieldText(String name) {
    Element result = getField(name);
    if (result != null)
      return result.getText();
    else
      return null;
  }

  /**
   * Follows the base field's mlField attribute to the sibling field of that name; null when the
   * base is null or the attribute is missing or empty.
   */
  public Element getMLField(Element baseField) {
    if (baseField != null && baseField.getAttribute("mlField") != null
        && !Util.isEmpty(baseField.getAttribute("mlField"))) {
      String mlFieldName = baseField.getAttribute("mlField").getValue();
      return getField(mlFieldName);
    } else {
      return null;
    }
  }

  /**
   * Parsed once from the field; when XmlUtil gives null, the lookup is repeated on the next call.
   * The same holds for cdate and mdate.
   */
  public Date getPdate() {
    if (pdate == null) {
      pdate = XmlUtil.getDate(element, "./field[@name='pdate']", null);
    }
    return pdate;
  }

  public Date getCdate() {
    if (cdate == null) {
      cdate = XmlUtil.getDate(element, "./field[@name='cdate']", null);
    }
    return cdate;
  }

  public Date getMdate() {
    if (mdate == null) {
      mdate = XmlUtil.getDate(element, "./field[@name='mdate']", null);
    }
    return mdate;
  }

  public Element getElement() {
    return element;
  }

  /**
   * Created on first use and shared by later calls.
   */
  public Relateds getRelateds() {
    if (relateds == null) {
      relateds = new Relateds(this);
    }
    return relateds;
  }

  // Static

  /**
   * Renvoit les DataElement dans /dataset
   */
  public static List<DataElement> getDataElementList(JcmsResource jcmsResource, ClientSession cs) {
    return getDataElementList(jcmsResource, cs, "dataset");
  }

  /**
   * Renvoit les DataElement dans /parentElement
   * 
   * @param parentElement
   *          (setResults/relateds/ ou dataset/)
   */
  public static List<DataElement> getDataElementList(JcmsResource jcmsResource, ClientSession cs,
      String parentElement) {
    List<DataElement> result = new LinkedList<DataElement>();
    List<?> list;
    try {
      // The data elements right inside parentElement, from the document root. For example,
      // "dataset" (or "dataset/") becomes "/dataset/data".
      list = ClientUtil.getNodeList(jcmsResource, ("/" + parentElement + "/data").replace("//", "/"));
    } catch (JDOMException e) {
      // An XPath error gives null, unlike the empty list returned for a null resource, so callers
      // must handle both.
      return null;
    }
    if (list == null) {
      // A null resource holds no data.
      return result;
    }

    // Nodes matched by the path that are not elements are skipped.
    for (Object o : list) {
      if (o instanceof Element) {
        result.add(new DataElement((Element)o, cs));
      }
    }
    return result;
  }

  /**
   * Renvoit le DataElement de /data
   */
  public static DataElement getFirstDataElement(JcmsResource jcmsResource, ClientSession cs) {
    try {
      // Only a root element named data is wrapped; anything else, including a null resource, gives
      // null.
      Object o = ClientUtil.getSingleNode(jcmsResource, "/data");
      if (o instanceof Element) {
        return new DataElement((Element)o, cs);
      }
    } catch (JDOMException e) {
      return null;
    }
    return null;
  }

  /**
   * Unlike the other cached getters, this checks Util.isEmpty, so an empty cached value is read
   * again from the class attribute.
   */
  public String getDataType() {
    if (Util.isEmpty(type)) {
      Attribute att = element.getAttribute("class");
      if (att != null) {
        type = att.getValue();
      }
    }
    return type;
  }

}
