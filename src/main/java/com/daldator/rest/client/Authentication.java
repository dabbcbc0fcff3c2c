package com.daldator.rest.client;

import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Callers use this contract per request. addAuthentication runs before sending, and
 * updateAuthenticationResult runs after every handle call, including the POST override retry.
 * isDeprecated is checked first; a deprecated session-wide authentication is dropped from the
 * session.
 */
public interface Authentication {

    /**
     * add authentication paramaters to the request request to test the authentication
     * 
     * @param request
     */
    public void addAuthentication(Request request);

    /**
     * Treat the Response result testing to see if the authentication has succeed
     * 
     * @param session
     *            the current ClientSession
     * @param request
     *            the sent request
     * @param result
     *            the result Response
     * @return the result to return (either result if authentication was success or a suppositional
     *         success code if authentication was not necessary)
     */
    public Response updateAuthenticationResult(ClientSession session, Request request, Response result);

    /**
     * 
     * @return false if the authentication should be preserved in the ClientSession (typically for
     *         Basic authentication) or returns true if the authentication should be removed after
     *         the request. (typically for authentication token retrieved in the cookie or the
     *         header)
     */
    public boolean isDeprecated();

}
