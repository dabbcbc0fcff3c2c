package com.daldator.rest.client.authentication;

import com.daldator.rest.client.Authentication;
import com.daldator.rest.client.ClientSession;
import com.daldator.util.Util;

import java.util.Set;
import java.util.TreeSet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class BasicAuthentication implements Authentication {

  private String                   login;
  private String                   password;

  /**
   * Holds JSESSIONID values that the server issued in answer to a request carrying these Basic
   * credentials. A request presenting one of them is sent without credentials.
   */
  private Set<String> authenticatingSessionIds;
  private ChallengeResponse challengeResponse;
  
  public BasicAuthentication(String login, String password) {
    this.login    = login;
    this.password = password;
    this.authenticatingSessionIds = new TreeSet<>();
  }

  @Override
  public void addAuthentication(Request request) {
    if (request.getCookies() != null && request.getCookies().getFirstValue("JSESSIONID") != null 
        && authenticatingSessionIds.contains(request.getCookies().getFirstValue("JSESSIONID"))) {
      // The session alone authenticates this request. Credentials are added again once a 401 drops
      // the id from the set.
      return; // the request come for an authenticated session do not add credentials
      }

    // The Basic header is built once from login and password and then reused. Example: "a:b" is
    // encoded to "YWI6Yg==".
    if (challengeResponse == null) {
      String encoded = Util.encodeBASE64(login + ":" + password, false);
      challengeResponse = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, encoded);
    }
    
    request.setChallengeResponse(challengeResponse);
  }

  @Override
  public Response updateAuthenticationResult(ClientSession session, Request request, Response response) {
    // Verify the response
    if (response == null || response.getStatus() == null) {
      return response;
    }
    
    // If the connection failed and an access is filled remove this access from the cache
    if (Status.CLIENT_ERROR_UNAUTHORIZED.equals(response.getStatus())) {
      // If the request has a JSESSIONID cookie
      if (request.getCookies() != null && request.getCookies().getFirstValue("JSESSIONID") != null) {
        // Forgets a session the server refused, so the next request on that session sends
        // credentials again.
        authenticatingSessionIds.remove(request.getCookies().getFirstValue("JSESSIONID"));
      }
    }
    
    // If the request doesn't use the basic authentication end there
    // This is done to avoid registering session for user without basic auth
    ChallengeResponse challengeResponse = request.getChallengeResponse();
    // Only responses to requests carrying this instance's cached challenge record a session. A
    // request without credentials cannot add a session id.
    if (challengeResponse == null || !challengeResponse.equals(this.challengeResponse)) {
      return response;
    }

    // Verify that the response contains a cookie
    if (response.getCookieSettings() == null) {
      return (response);
    }

    // Get and store the value of the JSESSIONID
    String jSessionID = response.getCookieSettings().getFirstValue("JSESSIONID");
    // Guards the add, because a TreeSet rejects null.
    if (jSessionID != null) {
      // Add the session ID to the list
      authenticatingSessionIds.add(jSessionID);
    }
    
    return response;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }
}
