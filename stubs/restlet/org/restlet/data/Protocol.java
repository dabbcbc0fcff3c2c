// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public final class Protocol extends Metadata {

  public static final Protocol HTTP  = new Protocol("HTTP");
  public static final Protocol HTTPS = new Protocol("HTTPS");

  private Protocol(String name) {
    super(name);
  }
}
