// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An URI kept as the part before the query and the query itself.
 */
public class Reference {

  private String path;
  private String query;

  public Reference(String uri) {
    String text = uri == null ? "" : uri;
    int mark = text.indexOf('?');
    this.path = mark < 0 ? text : text.substring(0, mark);
    this.query = mark < 0 ? null : text.substring(mark + 1);
  }

  public Reference(Reference reference) {
    this(reference.toString());
  }

  /**
   * @return a new Form of the decoded query parameters, empty when there is no query
   */
  public Form getQueryAsForm() {
    return new Form(query);
  }

  /**
   * @return the host name, null when the URI has none
   */
  public String getHostDomain() {
    try {
      return new URL(path).getHost();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @Override
  public String toString() {
    return query == null || query.isEmpty() ? path : path + "?" + query;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Reference && other.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
