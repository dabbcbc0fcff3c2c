// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.util;

import java.util.ArrayList;

import org.restlet.data.Parameter;

/**
 * A list of named values; names match whatever their case, as HTTP header names do.
 */
@SuppressWarnings("serial")
public class Series<E extends Parameter> extends ArrayList<E> {

  public String getFirstValue(String name) {
    for (E parameter : this) {
      if (name.equalsIgnoreCase(parameter.getName())) {
        return parameter.getValue();
      }
    }
    return null;
  }

  public boolean removeAll(String name) {
    return removeIf(parameter -> name.equalsIgnoreCase(parameter.getName()));
  }
}
