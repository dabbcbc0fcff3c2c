// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import org.restlet.util.Series;

public class Request extends Message {

  private Method                  method;
  private Reference               resourceRef;
  private ChallengeResponse       challengeResponse;
  private final ClientInfo        clientInfo = new ClientInfo();
  private final Series<Cookie>    cookies    = new Series<Cookie>();

  public Request() {
  }

  public Request(Method method, Reference resourceRef) {
    this.method = method;
    this.resourceRef = resourceRef;
  }

  public Method getMethod() {
    return method;
  }

  public void setMethod(Method method) {
    this.method = method;
  }

  public Reference getResourceRef() {
    return resourceRef;
  }

  /**
   * Keeps the given object: what is later changed in it is what is sent.
   */
  public void setResourceRef(Reference resourceRef) {
    this.resourceRef = resourceRef;
  }

  public ChallengeResponse getChallengeResponse() {
    return challengeResponse;
  }

  public void setChallengeResponse(ChallengeResponse challengeResponse) {
    this.challengeResponse = challengeResponse;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public Series<Cookie> getCookies() {
    return cookies;
  }
}
