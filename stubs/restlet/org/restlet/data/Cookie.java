// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public class Cookie extends Parameter {

  public Cookie(String name, String value) {
    super(name, value);
  }
}
