package com.daldator.rest.client.multipart;

import java.io.File;

/**
 * One part of a multipart body: a file or a text value under a key.
 */
public class MultipartParameter {

  private String key;
  private Object value;

  public MultipartParameter(String key, File value) {
    this.key = key;
    this.value = value;
  }

  public MultipartParameter(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  /**
   * @return the File or the String
   */
  public Object getValue() {
    return value;
  }

  public String getCharset() {
    return "UTF-8";
  }
}
