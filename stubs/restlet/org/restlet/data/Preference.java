// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import java.util.Objects;

public class Preference<T extends Metadata> {

  private T metadata;

  public Preference() {
  }

  public Preference(T metadata) {
    this.metadata = metadata;
  }

  public void setMetadata(T metadata) {
    this.metadata = metadata;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Preference && Objects.equals(metadata, ((Preference<?>)other).metadata);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(metadata);
  }

  @Override
  public String toString() {
    return String.valueOf(metadata);
  }
}
