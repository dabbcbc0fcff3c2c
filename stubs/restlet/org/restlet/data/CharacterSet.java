// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public class CharacterSet extends Metadata {

  public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");

  public CharacterSet(String name) {
    super(name);
  }
}
