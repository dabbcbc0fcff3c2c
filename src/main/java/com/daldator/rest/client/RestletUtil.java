package com.daldator.rest.client;

import com.daldator.util.ServletUtil;

import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Request;

/**
 * Restlet helper class to quickly get common data.
 */
public class RestletUtil {

  /** Character set to use to encode a restlet form */
  public static final CharacterSet FORM_CHARACTER_SET = CharacterSet.UTF_8;

  /**
   * Returns a string suitable for use as a query string, by URL-encoding the
   * parameter values, in the form
   * <em>name1=value1&amp;name2=value2</em>.
   * 
   * @param form A set of parameters
   * @return A query string
   */
  public static String getFormAsQueryString(Form form) {
    if (form == null) {
      return null;
    }
    StringBuilder queryString = new StringBuilder();
    // Append the form elements to the query string
    for (int i = 0; i < form.size(); i++) {
      if (i > 0) {
        queryString.append('&');
      }
      final Parameter parameter = form.get(i);
      final String name = parameter.getName();
      String value = parameter.getValue();
      // A null value is sent as an empty value, so the parameter still appears as "name=".
      value = (value == null) ? "" : value;
      if (name != null) {
        queryString.append(name);
        if (value != null) {
          queryString.append('=');
          // Only values are URL-encoded; names are appended as given.
          queryString.append(ServletUtil.encodeURL(value));
        }
      }
    }
    return queryString.toString();
  }

  public static String getUrl(Request request){
    // Includes the query part, so it reflects any parameters merged into the reference.
    return request.getResourceRef().toString();
  }
}
