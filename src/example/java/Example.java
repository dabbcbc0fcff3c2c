/*
 * Runs a small client walkthrough: it builds a ClientSession from the optional base URL, login and
 * password arguments, wraps it in a JcmsApp, creates an Article, reads the new data back by the id
 * found in the create response, then prints every member of the member list. The session carries
 * the Basic authentication for every call the app makes, and the read and the member listing run
 * only when the create answers 201 Created.
 */
import com.daldator.rest.client.ClientSession;
import com.daldator.rest.client.ClientUtil;
import com.daldator.rest.client.DataElement;
import com.daldator.rest.client.JcmsApp;
import com.daldator.rest.client.JcmsResource;
import com.daldator.rest.client.MemberElement;
import com.daldator.rest.client.authentication.BasicAuthentication;

import org.restlet.data.Form;
import org.restlet.data.Status;

/**
 * Creates a data, reads it back and lists the members, against a running server (the stand-in by
 * default).
 * Arguments: [base URL] [login] [password]
 */
public class Example {

  public static void main(String[] args) throws Exception {
    ClientSession session = new ClientSession(args.length > 0 ? args[0] : "http://localhost:8080/");
    session.setAuthentication(new BasicAuthentication(args.length > 1 ? args[1] : "jdoe",
        args.length > 2 ? args[2] : "jdoe-pass"));
    JcmsApp app = new JcmsApp(session);

    Form form = new Form();
    form.add("title", "Hello from the example");
    JcmsResource created = app.createData("Article", form);
    System.out.println("create: " + created.getStatus() + ", at " + session.getCreatedDataRef(created));
    if (!Status.SUCCESS_CREATED.equals(created.getStatus())) {
      return;
    }

    // The created data's id is read from the response body, not from the Location reference
    // printed above.
    String id = ClientUtil.getString(created, "/data/@id");
    DataElement data = DataElement.getFirstDataElement(app.getData(id), session);
    System.out.println("read: " + data.getId() + " (" + data.getDataType() + ") \"" + data.getTitle()
        + "\", created " + data.getCdate() + ", url " + data.getUrl());

    for (DataElement element : DataElement.getDataElementList(app.getMemberList(), session)) {
      // Each listed element is wrapped again as a MemberElement on the same JDOM element to reach
      // the member-specific getters.
      MemberElement member = new MemberElement(element.getElement(), session);
      System.out.println("member: " + member.getId() + " " + member.getLogin() + " " + member.getFirstName()
          + " " + member.getName() + (member.isAdmin() ? " (admin)" : ""));
    }
  }
}
