// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

public class ClientInfo {

  private String                        agent;
  private final List<Preference<Language>>  acceptedLanguages  = new ArrayList<Preference<Language>>();
  private final List<Preference<MediaType>> acceptedMediaTypes = new ArrayList<Preference<MediaType>>();

  public String getAgent() {
    return agent;
  }

  public void setAgent(String agent) {
    this.agent = agent;
  }

  public List<Preference<Language>> getAcceptedLanguages() {
    return acceptedLanguages;
  }

  public List<Preference<MediaType>> getAcceptedMediaTypes() {
    return acceptedMediaTypes;
  }
}
