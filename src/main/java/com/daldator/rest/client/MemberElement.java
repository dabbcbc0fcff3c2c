/*
 * Presents a member returned by the REST API as typed properties on top of DataElement. Each
 * getter reads its field once through getFieldText, converts it with a Util helper and caches the
 * result in a field. The static factory builds an instance from the /data node of a resource and
 * returns null when that node is missing or cannot be read.
 */
package com.daldator.rest.client;

import com.daldator.util.Util;

import org.jdom.Element;
import org.jdom.JDOMException;

public class MemberElement extends DataElement {

  protected String login;
  protected String name;
  protected String firstName;
  protected String email;
  protected boolean isEmailVisible;
  /**
   * A primitive boolean has no unread state, so each boolean is paired with a Read flag that is
   * set after the first parse.
   */
  protected boolean isEmailVisibleRead = false;
  protected String salutation;
  protected String organization;
  protected String jobTitle;
  protected String phone;
  protected String mobile;
  protected String address;
  protected String info;
  // -1 means not read yet
  protected int usage = -1;
  protected String language;
  protected boolean isAdmin;
  protected boolean isAdminRead = false;

  public MemberElement(Element member, ClientSession session) {
    super(member, session);
  }

  public String getLogin() {
    // null means the field has not been read; the cached value is what Util.getString returns with
    // "" as fallback, and the other string getters work the same way.
    if (login == null) {
      this.login = Util.getString(getFieldText("login"), "");
    }
    return this.login;
  }

  public String getName() {
    if (this.name == null) {
      this.name = Util.getString(getFieldText("name"), "");
    }
    return this.name;
  }

  public String getFirstName() {
    if (this.firstName == null) {
      this.firstName = Util.getString(getFieldText("firstName"), "");
    }
    return this.firstName;
  }

  public String getEmail() {
    if (this.email == null) {
      this.email = Util.getString(getFieldText("email"), "");
    }
    return this.email;
  }

  public boolean isEmailVisible() {
    if (!this.isEmailVisibleRead) {
      // Converted by Util.toBoolean with false as fallback; the flag is set even when the field is
      // absent, so the parse happens at most once.
      this.isEmailVisible = Util.toBoolean(getFieldText("isEmailVisible"), false);
      this.isEmailVisibleRead = true;
    }
    return this.isEmailVisible;
  }

  public String getSalutation() {
    if (this.salutation == null) {
      this.salutation = Util.getString(getFieldText("salutation"), "");
    }
    return this.salutation;
  }

  public String getOrganization() {
    if (this.organization == null) {
      this.organization = Util.getString(getFieldText("organization"), "");
    }
    return this.organization;
  }

  public String getJobTitle() {
    if (this.jobTitle == null) {
      this.jobTitle = Util.getString(getFieldText("jobTitle"), "");
    }
    return this.jobTitle;
  }

  public String getPhone() {
    if (this.phone == null) {
      this.phone = Util.getString(getFieldText("phone"), "");
    }
    return this.phone;
  }

  public String getMobile() {
    if (this.mobile == null) {
      this.mobile = Util.getString(getFieldText("mobile"), "");
    }
    return this.mobile;
  }

  public String getAddress() {
    if (this.address == null) {
      this.address = Util.getString(getFieldText("address"), "");
    }
    return this.address;
  }

  public String getInfo() {
    if (this.info == null) {
      this.info = Util.getString(getFieldText("info"), "");
    }
    return this.info;
  }

  public int getUsage() {
    // A stored -1 looks the same as unread, so a field whose text converts to -1 is parsed again
    // on every call; 0 is the fallback passed to Util.toInt.
    if (this.usage == -1) {
      this.usage = Util.toInt(getFieldText("usage"), 0);
    }
    return this.usage;
  }

  public String getLanguage() {
    if (this.language == null) {
      this.language = Util.getString(getFieldText("language"), "");
    }
    return this.language;
  }

  public boolean isAdmin() {
    if (!this.isAdminRead) {
      this.isAdmin = Util.toBoolean(getFieldText("isAdmin"), false);
      this.isAdminRead = true;
    }
    return this.isAdmin;
  }

  public static MemberElement getFirstMemberElement(JcmsResource res, ClientSession session) {
    try {
      // Selects the /data node; anything that is not a JDOM Element, null included, gives null,
      // and so does a JDOMException from the lookup.
      Object o = ClientUtil.getSingleNode(res, "/data");
      if (!(o instanceof Element)) {
        return null;
      }
      return new MemberElement((Element) o, session);
    } catch (JDOMException e) {
      return null;
    }
  }

}
