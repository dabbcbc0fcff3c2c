// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

/**
 * A cookie as a Set-Cookie header gives it: a max-age of -1 when none was given.
 */
public class CookieSetting extends Cookie {

  private final int maxAge;

  public CookieSetting(String name, String value, int maxAge) {
    super(name, value);
    this.maxAge = maxAge;
  }

  public int getMaxAge() {
    return maxAge;
  }
}
