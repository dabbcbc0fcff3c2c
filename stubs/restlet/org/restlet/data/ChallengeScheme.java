// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

/**
 * The technical name is the one that the Authorization header starts with.
 */
public class ChallengeScheme extends Metadata {

  public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");

  private final String technicalName;

  public ChallengeScheme(String name, String technicalName) {
    super(name);
    this.technicalName = technicalName;
  }

  public String getTechnicalName() {
    return technicalName;
  }
}
