// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public final class Method extends Metadata {

  public static final Method GET    = new Method("GET");
  public static final Method POST   = new Method("POST");
  public static final Method PUT    = new Method("PUT");
  public static final Method DELETE = new Method("DELETE");

  private Method(String name) {
    super(name);
  }
}
