/*
 * Static helpers shared by the client. They attach extra HTTP headers to a request through its
 * attributes, build bare requests and add accepted media types. They also read typed values out of
 * a resource's entity text by XPath. The typed getters return the caller's default when evaluation
 * throws a JDOMException. The media-type preference cache is the one shared state and is reached
 * through a synchronized method.
 */
package com.daldator.rest.client;

import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Request;

public class ClientUtil {

  // Gestion des Headers
  public static void addHttpHeader(Request request, String key, String value) {
    // Headers live in a Form stored under the HTTP_HEADERS request attribute, created on first
    // use; add appends, so a repeated key gives a second entry rather than replacing the first.
    Form form = (Form)request.getAttributes().get(JcmsRestConstants.HTTP_HEADERS);
    if (Util.isEmpty(form)) {
      form = new Form();
      request.getAttributes().put(JcmsRestConstants.HTTP_HEADERS, form);
    }
    form.add(key, value);
  }

  // Creation de Requetes

  public static Request getRequest(Reference ref, Method method) {
    Request request = new Request();
    request.setMethod(method);
    request.setResourceRef(ref);
    return request;
  }

  /**
   * add the prefered type to the request.
   * 
   * @param request the current request
   * @param preferedTypes the list of prefered MediaType (null if any)
   */
  public static void setPreferedMediaType(Request request, MediaType[] preferedTypes) {
    // null or empty leaves the request's accepted media types untouched.
    if(preferedTypes == null || preferedTypes.length == 0) {
      return;
    } 
    for(MediaType mt : preferedTypes) {
      // Appends to what the request already accepts, in array order, reusing one Preference
      // instance per media type across all requests.
      request.getClientInfo().getAcceptedMediaTypes().add(getPreferenceMediaType(mt));
    }
  }
  
  /**
   * One Preference per media type, created on first lookup and never removed.
   */
  private static Map<MediaType,Preference<MediaType>> preferenceMediaTypeMap = new HashMap<MediaType,Preference<MediaType>>();
  synchronized public static Preference<MediaType> getPreferenceMediaType(MediaType mt) {
    Preference<MediaType> result = preferenceMediaTypeMap.get(mt);
    if(result == null) {
      result = new Preference<MediaType>();
      result.setMetadata(mt);
      preferenceMediaTypeMap.put(mt, result);
    }
    return result;
  }

  // XPATH access

  public static Element getFirstElement(JcmsResource jcmsResource, String xpath)
      throws JDOMException {
    Object o = ClientUtil.getSingleNode(jcmsResource, xpath);
    if (o instanceof Element) {
      return (Element)o;
    }
    return null;
  }

  public static Object getSingleNode(JcmsResource jcmsResource, String xpath)
      throws JDOMException {
    // A null resource yields null rather than an exception; the typed getters below pass that on
    // to their defaults.
    if (jcmsResource == null)
      return null;
    return XmlUtil.getSingleNode(jcmsResource.getEntityText(), xpath);
  }

  public static List<?> getNodeList(JcmsResource jcmsResource, String xpath)
      throws JDOMException {
    if (jcmsResource == null)
      return null;
    return XmlUtil.getNodeList(jcmsResource.getEntityText(), xpath);
  }

  public static String getString(JcmsResource jcmsResource, String xpath) throws JDOMException {
    Object node = getSingleNode(jcmsResource, xpath);
    return XmlUtil.getStringNode(node);
  }

  /**
   * A JDOM error returns defaultValue; otherwise Util.getString decides between the found text and
   * the default.
   */
  public static String getString(JcmsResource jcmsResource, String xpath, String defaultValue) {
    try {
      String result = getString(jcmsResource, xpath);
      return Util.getString(result, defaultValue);
    } catch (JDOMException e) {
      return defaultValue;
    }
  }

  public static boolean getBoolean(JcmsResource jcmsResource, String xpath, boolean defaultValue) {
    try {
      String result = getString(jcmsResource, xpath);
      return Util.toBoolean(result, defaultValue);
    } catch (JDOMException e) {
      return defaultValue;
    }
  }



  /**
   * The default applies on a JDOM error or when the text is empty; any other text goes to W3C date
   * parsing, whose result is returned as is.
   */
  public static Date getDate(JcmsResource jcmsResource, String xpath, Date defaultValue) {
    String d;
    try {
      d = getString(jcmsResource, xpath);
    } catch (JDOMException e) {
      return defaultValue;
    }
    if (!Util.notEmpty(d)) {
      return defaultValue;
    }
    return DateUtil.parseW3cDate(d);
  }

  /**
   * A JDOM error returns defaultValue; otherwise Util.toLong converts the text, given the same
   * default.
   */
  public static long getLong(JcmsResource jcmsResource, String xpath, long defaultValue) {
    try {
      String s = getString(jcmsResource, xpath);
      return Util.toLong(s, defaultValue);
    } catch (JDOMException e) {
      return defaultValue;
    }
  }

}
