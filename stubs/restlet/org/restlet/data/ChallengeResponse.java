// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public class ChallengeResponse {

  private final ChallengeScheme scheme;
  private final String          credentials;

  public ChallengeResponse(ChallengeScheme scheme, String credentials) {
    this.scheme = scheme;
    this.credentials = credentials;
  }

  /**
   * @return the Authorization header's value
   */
  @Override
  public String toString() {
    return scheme.getTechnicalName() + " " + credentials;
  }
}
