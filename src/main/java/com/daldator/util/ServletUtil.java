package com.daldator.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ServletUtil {

  /**
   * UTF-8 percent-encoding that fits a query value as well as one path segment: a space gives
   * "%20" and "/" gives "%2F".
   */
  public static String encodeURL(String str) {
    return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
