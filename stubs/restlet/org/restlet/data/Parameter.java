// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public class Parameter {

  private final String name;
  private final String value;

  public Parameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * @return "name=value", as a Cookie header lists it
   */
  @Override
  public String toString() {
    return name + "=" + value;
  }
}
