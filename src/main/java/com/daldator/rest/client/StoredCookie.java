package com.daldator.rest.client;

import org.restlet.data.Cookie;

/**
 * Simple class that wraps a cookie with the date at which the cookie becomes obsolete.<br/>
 * Should only be used internally by {@link ClientSession}.
 * 
 */
public class StoredCookie {

  private long removeDate;
  
  private Cookie cookie;
  
  
  public StoredCookie(Cookie cookie, int maxAge) {
    super();
    // maxAge is in seconds. Example: 3600 gives a remove date 3,600,000 ms from now; zero or
    // negative gives a date already reached.
    this.removeDate = System.currentTimeMillis() + 1000L * maxAge;
    this.cookie = cookie;
  }
  
  
  /**
   * Get the Restlet Cookie instance
   * @return the cookie
   */
  public Cookie getCookie() {
    return cookie;
  }

  /**
   * Compares the current time with the cookie's remove date
   * @return true once the remove date has been passed
   */
  public boolean isTooOld() {
    return System.currentTimeMillis() > removeDate;
  }

  
}
