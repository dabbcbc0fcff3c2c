package com.daldator.rest.client;

import com.daldator.rest.client.authentication.BasicAuthentication;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stub.CmsServer;

/**
 * Starts the server stand-in from its seed on a free port, with a session for the member jdoe and
 * one for the admin.
 */
public abstract class StandInCase {

  protected CmsServer server;
  protected ClientSession session;
  protected JcmsApp app;
  protected JcmsApp admin;

  @Before
  public void startServer() throws Exception {
    server = new CmsServer(0, "stubs/cms/seed.xml", jwtKey());
    session = session("jdoe", "jdoe-pass");
    app = new JcmsApp(session);
    admin = new JcmsApp(session("admin", "admin-pass"));
  }

  /** The key that checks JWT signatures, none by default. */
  protected PublicKey jwtKey() throws Exception {
    return null;
  }

  @After
  public void stopServer() {
    server.stop();
  }

  protected ClientSession session(String login, String password) {
    ClientSession result = new ClientSession(server.getBaseUrl());
    if (login != null) {
      result.setAuthentication(new BasicAuthentication(login, password));
    }
    return result;
  }

  protected DataElement first(JcmsResource resource) {
    return DataElement.getFirstDataElement(resource, session);
  }

  /** The ids of the data in a dataset. */
  protected List<String> ids(JcmsResource resource) {
    List<String> ids = new ArrayList<>();
    for (DataElement data : DataElement.getDataElementList(resource, session)) {
      ids.add(data.getId());
    }
    return ids;
  }
}
