package com.daldator.rest.client;

import com.daldator.util.Util;

import org.restlet.data.Response;

/**
 * Exception class for the rest api.
 * Contains the response received from the jcms server. 
 * 
 */
@SuppressWarnings("serial")
public class RestException extends Exception {

  private Response response;
  
  
  protected RestException(Response response) {
    // The response may be null, so getResponse can return null. In that case the message is fixed
    // instead of taken from a status.
    super(response == null ? "No response from server"
        : Util.getString(response.getStatus(), "Unknown status"));
    this.response = response;
  }
  
  /**
   * Get the response that was received from the operation that generated this exception.
   * 
   * @return response from jcms serveur
   */
  public Response getResponse() {
    return this.response;
  }

}
