// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;

/**
 * What a request and a response both carry: attributes (the raw headers as a Form under
 * "org.restlet.http.headers") and an entity.
 */
public abstract class Message {

  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private Representation            entity;

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public Representation getEntity() {
    return entity;
  }

  public void setEntity(Representation entity) {
    this.entity = entity;
  }
}
