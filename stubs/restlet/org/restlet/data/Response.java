// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import org.restlet.util.Series;

public class Response extends Message {

  private Status                      status;
  private Reference                   redirectRef;
  private final Series<CookieSetting> cookieSettings = new Series<CookieSetting>();

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Reference getRedirectRef() {
    return redirectRef;
  }

  public void setRedirectRef(Reference redirectRef) {
    this.redirectRef = redirectRef;
  }

  public Series<CookieSetting> getCookieSettings() {
    return cookieSettings;
  }
}
