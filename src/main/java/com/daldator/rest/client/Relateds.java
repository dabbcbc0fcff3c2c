package com.daldator.rest.client;

import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Helper class that simplifies the getting/setting related fields.
 * Use the 'add' methods before loading the object from the jcms server
 * and the get methods to retrieve the related values from the object.
 * The Element returned by those get methods is the same as the one
 * that will be generated when calling the API methods using clear json format response.
 * 
 * @see Model API DaoDataElement documentation
 */
@SuppressWarnings("serial")
public class Relateds extends LinkedList<String> {
  
  /**
   * Shared by all instances, used only to report a response that could not be read for related
   * elements.
   */
  private static Logger logger = Logger.getLogger(Relateds.class);
  
  /**
   * Related fields loaded from the server
   */
  private Map<String, Element> relatedsToElementsMap = new HashMap<String, Element>( );
  
  public Relateds() {
    super();
    // Superclass only
  }
  
  /**
   * Construct a Relateds for an array of field name
   *   
   * @param strings names of the fields that should be loaded
   */
  public Relateds(String[] strings) {
    super();
    // A null array throws here. Null or empty names are skipped, so they never become "related"
    // query parameters.
    for(String str : strings) {
      if(Util.notEmpty(str)) {
        add(str);
      }
    }
  }

  /**
   * Contruct a related from an existing DataElement
   * Relateds.get methods will use the xml element found there 
   * 
   * @param dataElement data element to use for working with Relateds 
   */
  Relateds(DataElement dataElement) {
    // Only the map is filled; the list itself stays empty, so passing this instance to
    // RestQuery.addRelateds adds no parameter.
    super();
    Element relatedsElement = dataElement.getElement();
    List<Element> relatedElements;
    try {
      relatedElements = XmlUtil.getNodeList(relatedsElement, "./related");
    } catch (JDOMException ex) {
      // The map then stays empty and every get method returns null, or -1 for getLinkCount.
      logger.info("enable to find relateds in the element", ex);
      return;
    }
    
    for(Element related : relatedElements) {
      String relatedName = related.getAttributeValue("name");
      // If two elements share a name, the last one wins. An element without a name is stored under
      // the null key and no getter reads it.
      relatedsToElementsMap.put(relatedName, related);
    }
  }
  
  /**
   * Add the extraData with name to the related fields
   * 
   * @param extraDataName
   *          Extra data name to add
   */
  public void addExtraData(String extraDataName) {
    if (Util.isEmpty(extraDataName)) {
      return;
    }
    // The key built here must match the one getExtraData looks up, e.g. "foo" gives
    // "extraData.foo".
    add("extraData." + extraDataName);
  }

  /**
   * Add the extraDBData with name to the related fields
   * 
   * @param extraDataDBName
   *          Extra DB data name to add
   */
  public void addExtraDBData(String extraDataDBName) {
    if (Util.isEmpty(extraDataDBName)) {
      return;
    }
    add("extraDBData." + extraDataDBName);
  }

  /**
   * Add the extraInfo with name to the related fields
   * 
   * @param extraInfoName
   *          Extra info name to add
   */
  public void addExtraInfo(String extraInfoName) {
    if (Util.isEmpty(extraInfoName)) {
      return;
    }
    add("extraInfo." + extraInfoName);
  }

  /**
   * Add the dataImage related field.
   */
  public void addDataImage() {
    add("dataImage");
  }

  /**
   * Add the linkCount related field.
   */
  public void addLinkCount() {
    add("linkCount");
  }
  
  /**
   * Add the virtualID related field.
   */
  public void addVirtualID() {
    add("virtualID");
  }

  /**
   * Add the allReferrerSet related field.
   * @see Model API DaoDataElement documentation
   */
  public void addAllReferrerSet() {
    add("allReferrerSet");
  }
  
  /**
   * Add the allReferrerClass related field
   * @see Model API DaoDataElement documentation
   * @param withClass allReferrerClass name
   */
  public void addAllReferrerSet(String withClass) {
    add("allReferrerSet." + withClass);
  }
  
  /**
   * @see Model API DaoDataElement documentation
   * @param indexedClass orientation Class
   */
  public void addLinkIndexedDataSet(String indexedClass) {
    add("linkIndexedDataSet.Class." + indexedClass);
  }
  
  /**
   * @see Model API DaoDataElement documentation
   * @param indexedClass orientation Class
   * @param indexedField orientation Field to index on
   */
  public void addLinkIndexedDataSet(String indexedClass, String indexedField) {
    // Example: ("Article", "author") gives "linkIndexedDataSet.ClassField.Article.author", the key
    // getLinkIndexedDataSet(String, String) reads back.
    add("linkIndexedDataSet.ClassField." + indexedClass + "." + indexedField);
  }
  
  /**
   * Add the isLocked related field.
   */
  public void addIsLocked() {
    add("isLocked");
  }
  
  /**
   * Add the lockMember related field.
   */
  public void addLockMember() {
    add("lockMember");
  }
  
  /**
   * Add the lockDate related field.
   */
  public void addLockDate() {
    add("lockDate");
  }
  
  /**
   * Add the isStrongLocked related field.
   */
  public void addIsStrongLocked() {
    add("isStrongLocked");
  }
  
  /**
   * Add the strongLockMember related field.
   */
  public void addStrongLockMember() {
    add("strongLockMember");
  }
  
  /**
   * Add the strongLockDate related field.
   */
  public void addStrongLockDate() {
    add("strongLockDate");
  }
  
  /**
   * Get extra data with the given name from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param extraDataName name of the extraData to get 
   * @return extra data
   */
  public String getExtraData(String extraDataName) {
    // An empty name returns null without a lookup, the same result as a field that was not loaded.
    if (Util.isEmpty(extraDataName)) {
      return null;
    }
    Element extraDataElt = relatedsToElementsMap.get("extraData." + extraDataName);
    return getStringRelatedValue(extraDataElt);
  }
  
  /**
   * Get extra db data with the given name from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param extraDataDBName name of the extraDataDB to get 
   * @return the extra DB data
   */
  public String getExtraDBData(String extraDataDBName) {
    if (Util.isEmpty(extraDataDBName)) {
      return null;
    }
    Element extraDataElt = relatedsToElementsMap.get("extraDBData." + extraDataDBName);
    return getStringRelatedValue(extraDataElt);
  }

  /**
   * Get extraInfo with the given name from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param extraInfoName name of the extraInfo 
   * @return the extra info
   */
  public Element getExtraInfo(String extraInfoName) {
    // Returns the raw element rather than its text, so the caller reads any nested content itself.
    if (Util.isEmpty(extraInfoName)) {
      return null;
    }
    return relatedsToElementsMap.get("extraInfo." + extraInfoName);
  }
  
  /**
   * Get the dataImage from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the dataImage value 
   */
  public String getDataImage() {
    Element dataImageElt = relatedsToElementsMap.get("dataImage");
    return getStringRelatedValue(dataImageElt);
  }
  
  /**
   * Get the link count from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the link count, or -1 if missing or not a number
   */
  public int getLinkCount() {
    Element linkCountElt = relatedsToElementsMap.get("linkCount");
    try {
      // A missing element gives a null string, which parseInt rejects with NumberFormatException,
      // so "not loaded" and "not a number" both return -1.
      return Integer.parseInt(getStringRelatedValue(linkCountElt));
    } catch (NumberFormatException ex) {
      return -1;
    }
  }
  
  /**
   * Get the lock date from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the lock date value 
   */
  public Date getLockDate() {
    Element lockDateElt = relatedsToElementsMap.get("lockDate");
    String date = getStringRelatedValue(lockDateElt);
    // Missing or empty text returns null without calling the date parser.
    return Util.notEmpty(date) ? DateUtil.parseW3cDate(date) : null;
  }

  /**
   * Get the virtual id from the related field (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the virtual id value 
   */
  public String getVirtualID() {
    Element virtualIDElt = relatedsToElementsMap.get("virtualID");
    return getStringRelatedValue(virtualIDElt);
  }

  /**
   * Get allreferrerSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return allreferrerSet element 
   */
  public Element getAllReferrerSet() {
    return relatedsToElementsMap.get("allReferrerSet");
  }

  /**
   * Get allreferrerSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param withClass class for reverse relation 
   * @return allreferrerSet element 
   */
  public Element getAllReferrerSet(String withClass) {
    if (Util.isEmpty(withClass)) {
      return null;
    }
    return relatedsToElementsMap.get("allReferrerSet." + withClass);
  }

  /**
   * Get linkIndexedDataSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param indexedClass orientation Class
   * @return linkIndexedDataSet element 
   */
  public Element getLinkIndexedDataSet(String indexedClass) {
    if (Util.isEmpty(indexedClass)) {
      return null;
    }
    return relatedsToElementsMap.get("linkIndexedDataSet.Class." + indexedClass);
  }
  
  /**
   * Get linkIndexedDataSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @param indexedClass orientation Class
   * @param indexedField orientation Field
   * @return linkIndexedDataSet element 
   */
  public Element getLinkIndexedDataSet(String indexedClass, String indexedField) {
    if (Util.isEmpty(indexedClass) || Util.isEmpty(indexedField)) {
      return null;
    }
    return relatedsToElementsMap.get("linkIndexedDataSet.ClassField." + indexedClass + "." + indexedField);
  }

  /**
   * Get lockMember id from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return lockMember id    
   */
  public String getLockMemberId() {
    Element lockMemberElt = relatedsToElementsMap.get("lockMember");
    return getStringRelatedValue(lockMemberElt);
  }
  
  private String getStringRelatedValue(Element relatedElt) {
    // Text of the element only; child elements are not read. A null element means the field was
    // not loaded.
    return relatedElt == null ? null : relatedElt.getText();
  }

  /**
   * Add the workspaceSet related field
   * @see Model API DaoDataElement documentation
   */
  public void addWorkspaceSet() {
    add("workspaceSet");
  }

  /**
   * Get the workspaceSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the workspaceSet element (if loaded) 
   */
  public Element getWorkspaceSet() {
    return relatedsToElementsMap.get("workspaceSet");
  }
  
  /**
   * Add the categoryRootSet related field for the current logged member
   * @see Model API DaoDataElement documentation
   */
  public void addMemberCategoryRootSet() {
    add("categoryRootSet.loggedMember");
  }

  /**
   * Get the categoryRootSet.loggedMember from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the categoryRootSet.loggedMember element (if loaded) 
   */
  public Element getMemberCategoryRootSet() {
    return relatedsToElementsMap.get("categoryRootSet.loggedMember");
  }
  
  /**
   * Add the Children Set related field (child SetMember and ClassCategories)
   * @see Model API DaoDataElement documentation
   */
  public void addChildrenSet() {
    add("childrenSet");
  }

  /**
   * Get the childrenSet from the related fields (if loaded)
   * @see Model API DaoDataElement documentation
   * @return the childrenSet element (if loaded) 
   */
  public Element getChildrenSet() {
    return relatedsToElementsMap.get("childrenSet");
  }
}
