// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

/**
 * A named value (media type, language, method...), equal to another of the same class and name.
 */
public class Metadata {

  private final String name;

  public Metadata(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && name.equals(((Metadata)other).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
