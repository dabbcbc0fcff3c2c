/*
 * Exercises the content operations of JcmsApp and of the DataElement, MemberElement and Relateds
 * wrappers against CmsServer, relying on the fixed ids of its seed data. Each test gets its own
 * server, started from the seed file by StandInCase; app acts as jdoe and admin as the
 * administrator. The local helpers build forms from name and value pairs, write temporary upload
 * files and parse instants. first and ids from the base class turn responses into DataElement
 * objects.
 */
package com.daldator.rest.client;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;
import org.restlet.data.Form;
import org.restlet.data.Reference;

/**
 * Content operations through JcmsApp, DataElement, MemberElement and Relateds against the server
 * stand-in.
 */
public class ContentTest extends StandInCase {

  /**
   * Needs an even count of arguments; an odd count throws ArrayIndexOutOfBoundsException when it
   * reaches the last name.
   */
  private static Form form(String... namesAndValues) {
    Form form = new Form();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      form.add(namesAndValues[i], namesAndValues[i + 1]);
    }
    return form;
  }

  private static File file(String name, String content) throws Exception {
    // Each file gets its own temporary directory so the given name, such as face.png, reaches the
    // server unchanged and can be asserted in the stored path.
    File file = new File(Files.createTempDirectory("upload").toFile(), name);
    file.deleteOnExit();
    Files.writeString(file.toPath(), content);
    return file;
  }

  private static Date date(String text) {
    return Date.from(Instant.parse(text));
  }

  @Test
  public void readOneData() throws Exception {
    DataElement data = first(app.getData("a_1"));
    assertEquals("a_1", data.getId());
    assertEquals(server.getBaseUrl() + "rest/data/a_1", data.getUrl());
    assertEquals("Article", data.getDataType());
    assertEquals("Welcome", data.getTitle());
    assertEquals("c_2", data.getFieldText("category"));
    assertEquals("A first article", data.getAbstractField().getText());
    assertEquals("abstract_fr", data.getAbstractMLName());
    // getMLField returns the language variant of the abstract that getAbstractMLName names.
    assertEquals("Un premier article", data.getMLField(data.getAbstractField()).getText());
    assertEquals(date("2024-03-04T10:20:30Z"), data.getPdate());
    assertEquals(date("2024-03-01T07:00:00Z"), data.getCdate());
    assertEquals(date("2024-03-05T12:30:00Z"), data.getMdate());
    assertEquals("en", data.getMainLanguage());
    // A missing id reaches the caller as a RestException carrying the 404 response, not as a null
    // resource.
    try {
      app.getData("none");
      fail();
    } catch (RestException e) {
      assertEquals(404, e.getResponse().getStatus().getCode());
    }
  }

  @Test
  public void readSeveralDataAtOnce() throws Exception {
    // The result keeps the order of the ids that were asked for.
    assertEquals(Arrays.asList("c_3", "a_1"), ids(app.getDataList(new String[] { "c_3", "a_1" })));
  }

  @Test
  public void childrenOfAData() throws Exception {
    // getChildrenData returns the raw resource, while getChildren already wraps the children as a
    // list, which is empty for a category without children.
    assertEquals(Arrays.asList("c_2", "c_3"), ids(app.getChildrenData("c_1")));
    List<DataElement> children = app.getChildren("c_1");
    assertEquals("Sports", children.get(1).getTitle());
    assertTrue(app.getChildren("c_2").isEmpty());
  }

  @Test
  public void search() throws Exception {
    // Text matching ignores case; types narrows the result to one data type, and without it a
    // member matches as well as the category.
    assertEquals(Arrays.asList("c_2"), ids(app.search(form("text", "NEWS", "types", "Category"))));
    assertEquals(Arrays.asList("m_2", "c_2"), ids(app.search(form("text", "news"))));
  }

  @Test
  public void members() throws Exception {
    assertEquals(Arrays.asList("m_1", "m_2", "m_3"), ids(app.getMemberList()));
    MemberElement jdoe = MemberElement.getFirstMemberElement(app.getMember("jdoe"), session);
    assertEquals("jdoe", jdoe.getLogin());
    assertEquals("Mr John Doe", jdoe.getSalutation() + " " + jdoe.getFirstName() + " " + jdoe.getName());
    assertEquals("john.doe@example.com", jdoe.getEmail());
    assertTrue(jdoe.isEmailVisible());
    assertEquals("Acme Editor", jdoe.getOrganization() + " " + jdoe.getJobTitle());
    assertEquals("+33 1 23 45 67 89 +33 6 12 34 56 78", jdoe.getPhone() + " " + jdoe.getMobile());
    assertEquals("1 rue de la Paix, Paris", jdoe.getAddress());
    assertEquals("Writes the news", jdoe.getInfo());
    assertEquals(3, jdoe.getUsage());
    assertEquals("fr", jdoe.getLanguage());
    assertFalse(jdoe.isAdmin());
    // The password field is not exposed on the member.
    assertNull(jdoe.getFieldText("password"));
    // A login containing a space and a slash still resolves to its member id, while an empty login
    // gives null.
    assertEquals("m_3", app.getIdFromLogin("j doe/2"));
    assertNull(app.getIdFromLogin(""));
  }

  @Test
  public void whoAmI() throws Exception {
    assertEquals("jdoe", MemberElement.getFirstMemberElement(app.whoAmI(), session).getLogin());
  }

  @Test
  public void memberPhoto() throws Exception {
    JcmsResource put = app.updateMemberPhoto("jdoe", file("face.png", "picture"));
    String path = first(put).getFieldText("photo");
    // The stored path joins the member id and the original file name, and downloadFile reads the
    // file back from that path.
    assertEquals("upload/m_2/face.png", path);
    assertEquals("picture", app.downloadFile(path).getEntityText());
    // A null file removes the photo.
    assertTrue(app.updateMemberPhoto("jdoe", null).getStatus().isSuccess());
    assertNull(first(app.getMember("jdoe")).getFieldText("photo"));
  }

  @Test
  public void disableAndEnableAMember() throws Exception {
    // After the admin disables jdoe, a fresh login as jdoe is refused with 401; enableMember
    // restores access and sets the new password.
    assertTrue(admin.disableMember("jdoe").getStatus().isSuccess());
    try {
      new JcmsApp(session("jdoe", "jdoe-pass")).whoAmI();
      fail();
    } catch (RestException e) {
      assertEquals(401, e.getResponse().getStatus().getCode());
    }
    assertTrue(admin.enableMember("jdoe", "new-pass").getStatus().isSuccess());
    assertNotNull(new JcmsApp(session("jdoe", "new-pass")).whoAmI());
  }

  @Test
  public void dataTypes() throws Exception {
    JcmsResource all = app.getAllDataType();
    assertEquals("Article", ClientUtil.getString(all, "/types/type[1]/@name"));
    JcmsResource member = app.getDataType("Member");
    assertEquals("login", ClientUtil.getString(member, "/type/field[@name='login']/@name"));
    assertNull(ClientUtil.getString(member, "/type/field[@name='password']/@name"));
  }

  @Test
  public void workflows() throws Exception {
    assertEquals(Arrays.asList("wf_1"), ids(app.getAllWorkflows()));
    assertEquals("Two-step validation", first(app.getWorkflow("wf_1")).getTitle());
  }

  @Test
  public void adminStatusAndDataWrites() throws Exception {
    assertTrue(ClientUtil.getBoolean(app.getAdminStatus(), "/status/dataWriteEnabled", false));
    admin.disableDataWrite("maintenance");
    JcmsResource status = app.getAdminStatus();
    assertFalse(ClientUtil.getBoolean(status, "/status/dataWriteEnabled", true));
    assertEquals("maintenance", ClientUtil.getString(status, "/status/message", null));
    // While writes are disabled, creating answers 503 as a status instead of throwing, and jdoe's
    // own enableDataWrite gets 403; only the admin call brings back 201.
    assertEquals(503, app.createData("Article", form("title", "T")).getStatus().getCode());
    assertEquals(403, app.enableDataWrite(null).getStatus().getCode());
    admin.enableDataWrite(null);
    assertEquals(201, app.createData("Article", form("title", "T")).getStatus().getCode());
  }

  @Test
  public void importDataFromASource() throws Exception {
    // The created count is read from an attribute of the import response, and an unknown source
    // comes back as a 404 status.
    assertEquals(2, ClientUtil.getLong(admin.importDataFromSource("imp_1"), "/import/@created", 0));
    assertEquals(3, ids(app.getData("Article")).size());
    assertEquals(404, admin.importDataFromSource("none").getStatus().getCode());
    try {
      // An empty source id throws IllegalArgumentException instead of returning a status.
      admin.importDataFromSource("");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void createUpdateAndDeleteAData() throws Exception {
    JcmsResource created = app.createData("Article", form("title", "First"));
    // getCreatedDataRef gives the new data's URL from the create response, equal to rest/data/
    // followed by the id in the body; updateData and deleteData accept either the id or this
    // Reference.
    Reference ref = session.getCreatedDataRef(created);
    String id = first(created).getId();
    assertEquals(server.getBaseUrl() + "rest/data/" + id, ref.toString());
    assertEquals("Second", first(app.updateData(id, form("title", "Second"))).getTitle());
    assertEquals("Third", first(app.updateData(ref, form("title", "Third"))).getTitle());
    assertEquals("Third", first(app.getData(id)).getTitle());
    assertTrue(app.deleteData(ref).getStatus().isSuccess());
    // findResource returns the 404 response after deletion instead of throwing the way getData
    // does.
    assertEquals(404, session.findResource(ref).getStatus().getCode());
    assertTrue(app.deleteData("a_1").getStatus().isSuccess());
    assertEquals(404, session.findResource(session.getReference(app.getDataPath("a_1"))).getStatus().getCode());
  }

  @Test
  public void documentsWithAFile() throws Exception {
    // Without a field name the file is stored under filename; the overload with a field name puts
    // it under that field.
    DataElement doc = first(app.createFileDocument(file("a.txt", "alpha"), form("title", "A")));
    assertEquals("FileDocument", doc.getDataType());
    assertEquals("alpha", app.downloadFile(doc.getFieldText("filename")).getEntityText());
    DataElement named = first(app.createFileDocument("file", file("b.txt", "beta"), form("title", "B")));
    assertEquals("beta", app.downloadFile(named.getFieldText("file")).getEntityText());
    assertEquals("DBFileDocument", first(app.createDBFileDocument(file("c.txt", "c"), form())).getDataType());
    File source = file("source.xml", "<data><field name=\"author\">Ann</field></data>");
    // A source XML passed to createDocument sets fields on the new document, here the author.
    DataElement described = first(app.createDocument("FileDocument", null, file("d.txt", "d"), form(), source));
    assertEquals("Ann", described.getFieldText("author"));
    // The update replaces both the title and the stored file, which is checked by downloading the
    // new filename value.
    app.updateFileDocument(doc.getId(), "filename", file("a2.txt", "alpha 2"), form("title", "A2"));
    DataElement updated = first(app.getData(doc.getId()));
    assertEquals("A2", updated.getTitle());
    assertEquals("alpha 2", app.downloadFile(updated.getFieldText("filename")).getEntityText());
  }

  @Test
  public void lockAndUnlock() throws Exception {
    // Only these three related fields are requested; after unlock the related element reads false
    // and the lock member is null.
    Relateds lockState = new Relateds(new String[] { "isLocked", "lockMember", "lockDate" });
    long before = System.currentTimeMillis() - 1000;
    app.lock("a_1");
    Relateds locked = first(app.getData("a_1", lockState)).getRelateds();
    assertEquals("m_2", locked.getLockMemberId());
    assertTrue(locked.getLockDate().getTime() >= before);
    app.unlock(new Reference(server.getBaseUrl() + "rest/data/a_1"));
    DataElement unlocked = first(app.getData("a_1", lockState));
    assertNull(unlocked.getRelateds().getLockMemberId());
    assertEquals("false", unlocked.getElement().getChildText("related"));
    // Locking an unknown id gives 404 as a status rather than an exception.
    assertEquals(404, app.lock("zz").getStatus().getCode());
  }

  @Test
  public void presets() throws Exception {
    assertEquals("Root", app.getRootCategory().getTitle());
    assertEquals("w_1", app.getDefaultWorkspace().getId());
  }

  @Test
  public void relatedFields() throws Exception {
    Relateds asked = new Relateds();
    asked.addLinkCount();
    asked.addAllReferrerSet();
    asked.addChildrenSet();
    asked.addExtraData("color");
    asked.addExtraData("");
    // Five calls leave 4 entries: the empty extra-data name adds none.
    assertEquals(4, asked.size());
    Relateds category = first(app.getData("c_2", asked)).getRelateds();
    // One Relateds object serves three reads: c_2 has one link, a_1 as referrer and no color; c_1
    // has two children; a_1 has the color blue.
    assertEquals(1, category.getLinkCount());
    assertEquals("a_1", category.getAllReferrerSet().getChild("data").getAttributeValue("id"));
    assertNull(category.getExtraData("color"));
    Relateds root = first(app.getData("c_1", asked)).getRelateds();
    assertEquals(2, root.getChildrenSet().getChildren("data").size());
    assertEquals("blue", first(app.getData("a_1", asked)).getRelateds().getExtraData("color"));
    // Without requested related fields, the link count reads -1.
    assertEquals(-1, first(app.getData("a_1")).getRelateds().getLinkCount());
  }

  @Test
  public void lowLevelReadWithRelatedFields() throws Exception {
    // A null entry in the names array is accepted, and the first related element carries the
    // requested name.
    Relateds asked = new Relateds(new String[] { "extraData.color", null });
    JcmsResource res = app.findResource(new Reference(server.getBaseUrl() + "rest/data/a_1"), asked);
    DataElement data = first(res);
    Element related = data.getElement().getChild("related");
    assertEquals("extraData.color", related.getAttributeValue("name"));
    assertEquals("blue", data.getRelateds().getExtraData("color"));
  }
}
