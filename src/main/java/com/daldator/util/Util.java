package com.daldator.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

/**
 * Small helpers on strings, collections and numbers shared by the client.
 */
public class Util {

  /**
   * @return true for null, an empty String and an empty Collection
   */
  public static boolean isEmpty(Object obj) {
    if (obj instanceof String) {
      return ((String)obj).isEmpty();
    }
    if (obj instanceof Collection) {
      return ((Collection<?>)obj).isEmpty();
    }
    return obj == null;
  }

  public static boolean notEmpty(Object obj) {
    return !isEmpty(obj);
  }

  /**
   * @return value as a String, or defaultValue when value is null or empty
   */
  public static String getString(Object value, String defaultValue) {
    return isEmpty(value) ? defaultValue : value.toString();
  }

  /**
   * @return true or false as the string reads, ignoring case, else defaultValue
   */
  public static boolean toBoolean(String str, boolean defaultValue) {
    if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
      return Boolean.parseBoolean(str);
    }
    return defaultValue;
  }

  public static int toInt(String str, int defaultValue) {
    try {
      return Integer.parseInt(str.trim());
    } catch (NumberFormatException | NullPointerException e) {
      return defaultValue;
    }
  }

  public static long toLong(String str, long defaultValue) {
    try {
      return Long.parseLong(str.trim());
    } catch (NumberFormatException | NullPointerException e) {
      return defaultValue;
    }
  }

  /**
   * Encodes the UTF-8 bytes of str in Base64.
   * 
   * @param lineBreaks true to break the result in lines of 76 characters, false for one line
   */
  public static String encodeBASE64(String str, boolean lineBreaks) {
    byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
    return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(bytes);
  }

  /**
   * {"a", "b"} joined by ";" gives "a;b".
   */
  public static String join(String[] strings, String separator) {
    return String.join(separator, strings);
  }
}
