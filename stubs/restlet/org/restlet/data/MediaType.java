// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

/**
 * The name is the whole Content-Type value, parameters such as the boundary or charset included.
 */
public class MediaType extends Metadata {

  public static final MediaType TEXT_XML            = new MediaType("text/xml");
  public static final MediaType MULTIPART_FORM_DATA = new MediaType("multipart/form-data");

  public MediaType(String name) {
    super(name);
  }
}
