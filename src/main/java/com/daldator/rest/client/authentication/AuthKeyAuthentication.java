package com.daldator.rest.client.authentication;

import com.daldator.rest.client.Authentication;
import com.daldator.rest.client.ClientSession;
import com.daldator.rest.client.RestletUtil;
import com.daldator.util.Util;

import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Daldator JCMS Authentication by authKey
 * 
 */
public class AuthKeyAuthentication implements Authentication {

  private boolean          prefix = false;
  private String           authKey;

  private String           authKeyPrefix;

  private Reference        authorizedRefUri;
  private Reference        authorizedRefUriWithAuthKey;

  /**
   * @param authorizedRefUriString
   *          the request path to use to perform the challenge connection
   * @param authKey
   *          the secret using to identify the channel
   */
  public AuthKeyAuthentication(String authorizedRefUriString, String authKey) {
    this(new Reference(authorizedRefUriString), authKey);
  }
  
  /**
   * Copies the reference before adding the key, because getReferenceWithAuthKey changes the
   * reference it is given. This keeps authorizedRefUri key-free so it can be matched against
   * incoming request references.
   */
  private AuthKeyAuthentication(Reference authorizedRefUri, String authKey) {
    this.authKey = authKey;
    this.authorizedRefUri = authorizedRefUri;
    // A missing reference or key does not throw. The instance is only flagged through
    // isDeprecated(), so callers have to check that flag.
    if (authorizedRefUri == null || authKey == null) {
      // Error deprecate the auth as it is not conform
      authenticationDeprecated = true;
    } else {
      this.authorizedRefUriWithAuthKey = getReferenceWithAuthKey(new Reference(authorizedRefUri), authKey);
    }
  }
  
  /**
   * @param authKeyPrefix
   *          the request prefix (or path when prefix is false) to use to perform the challenge connection
   * @param authKey
   *          the secret using to identify the channel
   * @param prefix
   *          true to authenticate every request starting with authKeyPrefix
   */
  public AuthKeyAuthentication(String authKeyPrefix, String authKey, boolean prefix) {
    this.prefix     = prefix;
    this.authKey       = authKey;
    if (authKeyPrefix == null || authKey == null) {
      // Error deprecate the auth as it is not conform
      authenticationDeprecated = true;
    } else {
      // Prefix mode keeps only the prefix string and adds the key to each matching request. Exact
      // mode precomputes the one keyed reference.
      if (prefix) {
        this.authKeyPrefix = authKeyPrefix;
      } else {
        // Two separate Reference objects are built so that adding the key to the second one leaves
        // the first unchanged.
        this.authorizedRefUri             = new Reference(authKeyPrefix);
        this.authorizedRefUriWithAuthKey  = getReferenceWithAuthKey(new Reference(authKeyPrefix), authKey);
      }
    }
  }
  
  /**
   * @param authorizedRefUriString
   *          the request path to use to perform the challenge connection, must contains and authkey
   */
  public AuthKeyAuthentication(String authorizedRefUriString) {
    this(new Reference(authorizedRefUriString));
  }

  /**
   * @param authorizedRefUriWithAuthKey
   *          the request path to use to perform the challenge connection, must contains and authkey
   */
  public AuthKeyAuthentication(Reference authorizedRefUriWithAuthKey) {
    if (authorizedRefUriWithAuthKey == null) {
      // Error deprecate the auth as it is not conform
      authenticationDeprecated = true;
    } else {
      this.authorizedRefUriWithAuthKey  = authorizedRefUriWithAuthKey;
      this.authorizedRefUri             = new Reference(authorizedRefUriWithAuthKey);
      // When removeAuthKey return TRUE no authKey was present so this connection is KO
      if (removeAuthKey(authorizedRefUri)) {
        // Error deprecate the auth as it is not conform
        this.authorizedRefUri             = null;
        this.authorizedRefUriWithAuthKey  = null;
        authenticationDeprecated = true;
      }
    }
  }
  
  @Override
  public void addAuthentication(Request request) {
    if (prefix) {
      addPrefixAuthentication(request);
    } else {
      addStraitAuthentication(request);
    }
  }

  /**
   * Exact mode rewrites only a request whose resource reference equals authorizedRefUri. Every
   * other request is left untouched.
   */
  private void addStraitAuthentication(Request request) {
    // Verify that the request is for the authorized path
    if (authorizedRefUri != null && authorizedRefUri.equals(request.getResourceRef())) {
      // Remove the JSESSION as JPlatform kept id
      if (request.getCookies() != null && request.getCookies().getFirstValue("JSESSIONID") != null) {
        // Strips the session cookie so that the rewritten request carries only the authKey and not
        // an earlier session.
        request.getCookies().removeAll("JSESSIONID");
      }
      // Redirect the request to the authenticated connector
      request.setResourceRef(authorizedRefUriWithAuthKey);
    }
  }
  
  private void addPrefixAuthentication(Request request) {
    String url = RestletUtil.getUrl(request);
    if (url != null && url.startsWith(authKeyPrefix)) {
      // Remove the JSESSION as JPlatform kept id
      if (request.getCookies() != null && request.getCookies().getFirstValue("JSESSIONID") != null) {
        request.getCookies().removeAll("JSESSIONID");
      }
      // Redirect the request to the authenticated connector
      Reference ref = getReferenceWithAuthKey(request.getResourceRef(), authKey);
      request.setResourceRef(ref);
    }
  }
  
  @Override
  public Response updateAuthenticationResult(ClientSession session, Request request, Response response) {
    // Do nothing
    return response;
  }

  // ==================== UTIL METHODS ====================

  
  private static String authKeyName = "authKey";

  public static Reference getReferenceUriWithAuthKey(String uri, String authKey) {
    return getReferenceWithAuthKey(new Reference(uri), authKey);
  }
  
  /**
   * Mutates and returns the same Reference. Example: "/p?a=1" becomes "/p?a=1&authKey=K". If the
   * reference already holds a non-empty authKey, it is returned unchanged.
   */
  public static Reference getReferenceWithAuthKey(Reference reference, String authKey) {
    Form queryAsForm = reference.getQueryAsForm();
    // If the authkey exist then return the same Reference reference
    if (Util.notEmpty(queryAsForm.getFirstValue(authKeyName))) {
      return (reference);
    }
    // Set the authKey in the reference
    queryAsForm.add(authKeyName, authKey);
    // Update the reference with the Query Form
    reference.setQuery(RestletUtil.getFormAsQueryString(queryAsForm));
    return (reference);
  }

  /**
   * 
   * @param reference
   * @return FALSE if an authKey was present in the reference, the query has been rewritten without it
   *         TRUE if no authKey is present in the reference, nothing has been changed
   */
  public static boolean removeAuthKey(Reference reference) {
    // The query is rewritten only when a non-empty authKey is present; removeAll then drops every
    // authKey entry.
    Form queryAsForm = reference.getQueryAsForm();
    // If no authkey exist then leave the reference unchanged
    if (Util.isEmpty(queryAsForm.getFirstValue(authKeyName))) {
      return (true);
    }
    // remove the authKey
    queryAsForm.removeAll(authKeyName);
    // Update the reference with the Query Form
    reference.setQuery(RestletUtil.getFormAsQueryString(queryAsForm));
    return (false);
  }
  
  /**
   * Field initializers run before any constructor body, so a constructor setting this to true is
   * not overwritten even though the field is declared here.
   */
  private boolean authenticationDeprecated = false;

  @Override
  public boolean isDeprecated() {
    return authenticationDeprecated;
  }
}
