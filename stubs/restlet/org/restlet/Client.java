// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.restlet.data.ClientInfo;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;

/**
 * Sends requests over the JDK's HttpURLConnection, following no redirect itself.
 */
public class Client {

  private static final String HEADERS = "org.restlet.http.headers";

  /**
   * @param protocol HTTP or HTTPS: the connection follows the request's URL either way
   */
  public Client(Protocol protocol) {
  }

  /**
   * @return the response; a connection that fails gives the status 1001, not an exception
   */
  public Response handle(Request request) {
    Response response = new Response();
    try {
      URL url = new URL(request.getResourceRef().toString());
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(request.getMethod().getName());
      ClientInfo clientInfo = request.getClientInfo();
      setHeader(connection, "User-Agent", clientInfo.getAgent());
      setHeader(connection, "Accept", join(clientInfo.getAcceptedMediaTypes(), ", "));
      setHeader(connection, "Accept-Language", join(clientInfo.getAcceptedLanguages(), ", "));
      setHeader(connection, "Cookie", join(request.getCookies(), "; "));
      if (request.getChallengeResponse() != null) {
        connection.setRequestProperty("Authorization", request.getChallengeResponse().toString());
      }
      Form headers = (Form)request.getAttributes().get(HEADERS);
      if (headers != null) {
        for (Parameter header : headers) {
          connection.addRequestProperty(header.getName(), header.getValue());
        }
      }
      Representation entity = request.getEntity();
      if (entity != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", entity.getMediaType().getName());
        try (OutputStream out = connection.getOutputStream()) {
          entity.write(out);
        }
      }

      int code = connection.getResponseCode();
      response.setStatus(new Status(code, connection.getResponseMessage()));
      Form responseHeaders = new Form();
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        for (String value : header.getKey() == null ? List.<String>of() : header.getValue()) {
          responseHeaders.add(header.getKey(), value);
          if (header.getKey().equalsIgnoreCase("Set-Cookie")) {
            for (HttpCookie cookie : HttpCookie.parse(value)) {
              response.getCookieSettings().add(
                  new CookieSetting(cookie.getName(), cookie.getValue(), (int)cookie.getMaxAge()));
            }
          }
        }
      }
      response.getAttributes().put(HEADERS, responseHeaders);
      String location = connection.getHeaderField("Location");
      if (location != null) {
        response.setRedirectRef(new Reference(new URL(url, location).toString()));
      }
      InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
      if (body != null) {
        try (InputStream in = body) {
          response.setEntity(new Representation(new MediaType(connection.getContentType()), in.readAllBytes()));
        }
      }
    } catch (IOException e) {
      // Restlet names this code Status.CONNECTOR_ERROR_COMMUNICATION, a constant this stub lacks,
      // so the status is built from the bare number and carries the exception's text as its
      // description.
      response.setStatus(new Status(1001, "Communication error: " + e));
    }
    return response;
  }

  private static void setHeader(HttpURLConnection connection, String name, String value) {
    if (value != null && !value.isEmpty()) {
      connection.setRequestProperty(name, value);
    }
  }

  private static String join(List<?> items, String separator) {
    StringBuilder result = new StringBuilder();
    for (Object item : items) {
      result.append(result.length() == 0 ? "" : separator).append(item);
    }
    return result.toString();
  }
}
