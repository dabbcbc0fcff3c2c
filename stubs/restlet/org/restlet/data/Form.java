// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.restlet.resource.Representation;
import org.restlet.util.Series;

@SuppressWarnings("serial")
public class Form extends Series<Parameter> {

  public Form() {
  }

  /**
   * Reads an url-encoded query, "a=1&b" giving a=1 and b with a null value.
   */
  public Form(String query) {
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        int mark = pair.indexOf('=');
        add(decode(mark < 0 ? pair : pair.substring(0, mark)), mark < 0 ? null : decode(pair.substring(mark + 1)));
      }
    }
  }

  public boolean add(String name, String value) {
    return add(new Parameter(name, value));
  }

  /**
   * @return the parameters as an application/x-www-form-urlencoded body
   */
  public Representation getWebRepresentation() {
    StringBuilder body = new StringBuilder();
    for (Parameter parameter : this) {
      body.append(body.length() == 0 ? "" : "&").append(encode(parameter.getName())).append('=')
          .append(encode(parameter.getValue()));
    }
    return new Representation(new MediaType("application/x-www-form-urlencoded"),
        body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String encode(String text) {
    return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }
}
