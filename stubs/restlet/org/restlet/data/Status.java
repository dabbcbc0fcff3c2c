// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

public final class Status {

  /**
   * This stub defines only these three constants. Restlet's Status has one for each standard code,
   * such as SUCCESS_OK.
   */
  public static final Status SUCCESS_CREATED                 = new Status(201, "Created");
  public static final Status CLIENT_ERROR_UNAUTHORIZED       = new Status(401, "Unauthorized");
  public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");

  private final int    code;
  private final String description;

  public Status(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public boolean isSuccess() {
    return code >= 200 && code < 300;
  }

  public boolean isRedirection() {
    return code >= 300 && code < 400;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Status && ((Status)other).code == code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return code + " " + description;
  }
}
