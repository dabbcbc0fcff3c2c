/*
 * Builds request paths for the JCMS REST API and sends queries through one shared ClientSession,
 * with one family of methods per kind of resource. Each path method puts JCMS_REST_PREFIX in front
 * of a template from JcmsRestConstants and fills in that template's {placeholder}, if it has one.
 * Each query method asks the session for a query on that path or on a given Reference. It may then
 * chain relateds, authentication, a form, parameters or multipart files before sending. GET
 * methods return the result of get() and declare RestException, while POST, PUT and DELETE methods
 * wrap the raw response in a new JcmsResource. The wrappers that return DataElement values or an
 * id turn failures into null.
 */
package com.daldator.rest.client;

import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.List;

import org.jdom.JDOMException;
import org.restlet.data.Form;
import org.restlet.data.Reference;

/**
 * Implements JcmsRestConstants so that its path templates can be used without qualification; the
 * only state is the session and the prefix.
 */
public class JcmsApp implements JcmsRestConstants {

  /**
   * Every query is created from this session, and it is also passed to the DataElement factories
   * in getChildren, getRootCategory and getDefaultWorkspace.
   */
  private ClientSession session;

  /**
   * Put in front of each template; the templates start with '/', so getDataPath("Member") gives
   * "rest/data/Member", which has no leading slash. The Reference overloads and downloadFile do
   * not use it.
   */
  private String        JCMS_REST_PREFIX = "rest";

  public JcmsApp(ClientSession session) {
    this.session = session;
  }

  public ClientSession getSession() {
    return this.session;
  }
  
  /*
   * ---------------------------------------------------------------------------- 
   * JCMS RestApi method
   * ----------------------------------------------------------------------------
   */

  /**
   * 
   * Lowlevel method : performs a GET query with included Relateds-Resource
   * according to given Reference
   * 
   * @param rel Relateds handler
   * @param ref the reference of the resource and all its related resources
   * @return the resource returned by the query
   */
  public JcmsResource findResource(Reference ref, Relateds rel) throws RestException {
    // The Reference is used as given, so no prefix or template is applied.
    return session.createQuery(ref).addRelateds(rel).get();
  }

  public String getDataPath(String param) {
    // String.replace swaps every occurrence of {param}, and param goes in unencoded, e.g. "abc"
    // gives "rest/data/abc".
    return JCMS_REST_PREFIX + UTS_DATA_PARAM.replace("{param}", param);
  }

  /**
   * The four getData overloads differ only in whether relateds and authentication are chained
   * before get().
   */
  public JcmsResource getData(final String param) throws RestException {
    return session.createQuery(getDataPath(param)).get();
  }

  public JcmsResource getData(final String param, final Authentication auth)
      throws RestException {
    return session.createQuery(getDataPath(param)).setAuthentication(auth).get();
  }

  public JcmsResource getData(final String param, final Relateds rel) throws RestException {
    return session.createQuery(getDataPath(param)).addRelateds(rel).get();
  }

  public JcmsResource getData(final String param, final Authentication auth, final Relateds rel)
      throws RestException {
    return session.createQuery(getDataPath(param)).addRelateds(rel).setAuthentication(auth).get();
  }

  public JcmsResource getDataList(final String[] dataRefs) throws RestException {
    // Asks for several references in one GET: they are joined by Util.join with a ';' separator
    // and used as the single {param}, so {"a","b"} gives "rest/data/a;b".
    return session.createQuery(getDataPath(Util.join(dataRefs, ";"))).get();
  }

  public String getChildrenDataPath(String id) {
    // The id goes unencoded into /data/children/{id}, so "x1" gives "rest/data/children/x1".
    return JCMS_REST_PREFIX + UTS_DATA_CHILDREN.replace("{id}", id);
  }

  public JcmsResource getChildrenData(final String id) throws RestException {
    return session.createQuery(getChildrenDataPath(id)).get();
  }

  /**
   * Turns the children resource into DataElement objects built with this session. A RestException
   * from the GET is swallowed and null is returned, so callers test for null instead of catching.
   */
  public List<DataElement> getChildren(final String id) {
    try {
      return DataElement.getDataElementList(getChildrenData(id), session);
    } catch (RestException e) {
      return null;
    }
  }

  /**
   * Same as getChildren(String), but auth and rel are passed on to the three-argument
   * getChildrenData.
   */
  public List<DataElement> getChildren(final String id, final Authentication auth, final Relateds rel) {
    try {
      return DataElement.getDataElementList(getChildrenData(id, auth, rel), session);
    } catch (RestException e) {
      return null;
    }
  }
  
  public JcmsResource getChildrenData(final String id, final Authentication auth) throws RestException {
    return session.createQuery(getChildrenDataPath(id)).setAuthentication(auth).get();
  }

  public JcmsResource getChildrenData(final String id, final Relateds rel) throws RestException {
    return session.createQuery(getChildrenDataPath(id)).addRelateds(rel).get();
  }

  public JcmsResource getChildrenData(final String id, final Authentication auth, final Relateds rel) throws RestException {
    return session.createQuery(getChildrenDataPath(id)).addRelateds(rel).setAuthentication(auth).get();
  }    

  public String getSearchPath() {
    // There is no placeholder, since the search criteria travel in the Form and not in the path.
    return JCMS_REST_PREFIX + UTS_SEARCH;
  }

  /**
   * The form is attached with setForm and sent by get(); the overloads below differ only in the
   * relateds and authentication they chain.
   */
  public JcmsResource search(Form f) throws RestException {
    return session.createQuery(getSearchPath()).setForm(f).get();
  }

  public JcmsResource search(final Form f, final Authentication auth) throws RestException {
    return session.createQuery(getSearchPath()).setAuthentication(auth).setForm(f).get();
  }

  public JcmsResource search(final Form f, final Relateds rel) throws RestException {
    return session.createQuery(getSearchPath()).addRelateds(rel).setForm(f).get();
  }

  public JcmsResource search(final Form f, final Authentication auth, final Relateds rel) throws RestException {
    return session.createQuery(getSearchPath()).addRelateds(rel).setAuthentication(auth).setForm(f).get();
  }
  
  /**
   * urlfile reaches createQuery unchanged and without JCMS_REST_PREFIX, so the caller gives the
   * full path or URL.
   */
  public JcmsResource downloadFile(String urlfile) throws RestException {
    return session.createQuery(urlfile).get();
  }    

  public String getMemberListPath() {
    // Reuses the data template with the literal "Member", giving "rest/data/Member"; a single
    // member uses the separate login template.
    return getDataPath("Member");
  }

  public JcmsResource getMemberList() throws RestException {
    return session.createQuery(getMemberListPath()).get();
  }

  public JcmsResource getMemberList(final Authentication auth) throws RestException {
    return session.createQuery(getMemberListPath()).setAuthentication(auth).get();
  }

  public JcmsResource getMemberList(final Relateds rel) throws RestException {
    return session.createQuery(getMemberListPath()).addRelateds(rel).get();
  }

  public JcmsResource getMemberList(final Authentication auth, final Relateds rel) throws RestException {
    return session.createQuery(getMemberListPath()).addRelateds(rel).setAuthentication(auth).get();
  }

  public String getMemberPath(String login) {
    // Unlike the data, type and workflow builders, this one runs the login through
    // ServletUtil.encodeURL before putting it into /data/Member/{login}.
    String encodedLogin = ServletUtil.encodeURL(login);
    return JCMS_REST_PREFIX + UTS_MEMBER_ITEM.replace("{login}", encodedLogin);
  }
  
  public String getUploadMemberPhotoPath(String login) {
    String encodedLogin = ServletUtil.encodeURL(login);
    // Same encoding as getMemberPath, applied to the /data/Member/updatephoto/{login} template.
    return JCMS_REST_PREFIX + UTS_MEMBER_PHOTO_UPDATE.replace("{login}", encodedLogin);
  }


  public JcmsResource getMember(final String login) throws RestException {
    return session.createQuery(getMemberPath(login)).get();
  }

  public JcmsResource getMember(final String login, final Authentication auth) throws RestException {
    return session.createQuery(getMemberPath(login)).setAuthentication(auth).get();
  }

  public JcmsResource getMember(final String login, final Relateds rel) throws RestException {
    return session.createQuery(getMemberPath(login)).addRelateds(rel).get();
  }

  public JcmsResource getMember(final String login, final Authentication auth, final Relateds rel) throws RestException {
    return session.createQuery(getMemberPath(login)).addRelateds(rel).setAuthentication(auth).get();
  }
  
  // Update member photo (pass null as file to remove current picture)
  public JcmsResource updateMemberPhoto(final String login, final File file) {
    // A non-null file is sent by PUT as a multipart part named after the file's own name, while
    // null sends a DELETE to the same path. Neither branch catches errors or checks the status;
    // the raw response is just wrapped.
    if (file != null) { // Update member picture
      return new JcmsResource(session.createQuery(getUploadMemberPhotoPath(login)).addFormMultipartFile(file.getName(), file).put()); 
    } else { // Remove member picture
      return new JcmsResource(session.createQuery(getUploadMemberPhotoPath(login)).delete()); 
    }
  }
  
  /** 
   * Retrieves the WhoAmI resource, describing the authenticated member.
   */
  public JcmsResource whoAmI() throws RestException {
    // Built inline instead of through a path method: "rest" + "/WhoAmI" gives "rest/WhoAmI".
    return session.createQuery(JCMS_REST_PREFIX+UTS_WHOAMI_ITEM).get();
  }
  
  public JcmsResource disableMember(String login) {
    // Disabling is a POST to the member item path with action=disable, not a call to a separate
    // endpoint.
    RestQuery query = session.createQuery(getMemberPath(login)).setParam("action","disable");
    return new JcmsResource(query.post()); 
  }
  
  public JcmsResource enableMember(String login, String newPassword) {
    // Enabling uses the same member path with action=enable and sends newPassword as the password
    // parameter in the same POST.
    RestQuery query = session.createQuery(getMemberPath(login)).setParam("action","enable").setParam("password", newPassword);
    return new JcmsResource(query.post()); 
  }
  
  public String getIdFromLogin(final String login) {
    // A login that Util.isEmpty rejects returns null before any request is made.
    if (Util.isEmpty(login)) return null;
    try {
      // Fetches the member and reads the id attribute of the root data element with the XPath
      // "/data/@id"; an empty id is turned into null.
      final String id = ClientUtil.getString(getMember(login),"/data/@id");
      return Util.notEmpty(id) ? id : null;
    } catch (JDOMException e) {
      return null;
    } catch (RestException e) {
      return null;
    } 
  }
  
  public String getDataTypePath(String typeShortClassName) {
    // The short class name goes in unencoded, e.g. "T1" gives "rest/types/T1".
    return JCMS_REST_PREFIX + UTS_DATATYPE_ITEM.replace("{typeshortclassname}", typeShortClassName);
  }
  
  public JcmsResource getDataType(final String typeShortClassName) throws RestException {
    return session.createQuery(getDataTypePath(typeShortClassName)).get();
  }
  
  public JcmsResource getDataType(final String typeShortClassName, final Authentication auth) throws RestException {
    return session.createQuery(getDataTypePath(typeShortClassName)).setAuthentication(auth).get();
  }  
  
  public String getAllDataTypePath() {
    // No placeholder: gives "rest/types".
    return JCMS_REST_PREFIX + UTS_DATATYPE_LIST;
  }
  
  public JcmsResource getAllDataType() throws RestException {
    return session.createQuery(getAllDataTypePath()).get();
  }
  
  public JcmsResource getAllDataType(final Authentication auth) throws RestException {
    return session.createQuery(getAllDataTypePath()).setAuthentication(auth).get();
  }  
  
  public String getAllWorkflowsPath() {
    return JCMS_REST_PREFIX + UTS_WORKFLOWS;
  }
  
  public JcmsResource getAllWorkflows() throws RestException {
    return session.createQuery(getAllWorkflowsPath()).get();
  }
  
  public JcmsResource getAllWorkflows(final Authentication auth) throws RestException {
    return session.createQuery(getAllWorkflowsPath()).setAuthentication(auth).get();
  }  
  
  public String getWorkflowPath(String workflowId) {
    // The workflow id goes unencoded into /workflows/{wfid}.
    return JCMS_REST_PREFIX + UTS_WORKFLOWS_ITEM.replace("{wfid}", workflowId);
  }
  
  public JcmsResource getWorkflow(final String workflowId) throws RestException {
    return session.createQuery(getWorkflowPath(workflowId)).get();
  }
  
  public JcmsResource getWorkflow(final String workflowId, final Authentication auth) throws RestException {
    return session.createQuery(getWorkflowPath(workflowId)).setAuthentication(auth).get();
  }    
  
  public String getAdminStatusPath() {
    // "rest/admin/status" is also the target of the POST actions in disableDataWrite,
    // enableDataWrite and importDataFromSource, each of which names its operation through the
    // action parameter.
    return JCMS_REST_PREFIX + UTS_ADMIN;
  }
  
  public JcmsResource getAdminStatus() throws RestException {
    return session.createQuery(getAdminStatusPath()).get();
  }
  
  public JcmsResource getAdminStatus(final Authentication auth) throws RestException {
    return session.createQuery(getAdminStatusPath()).setAuthentication(auth).get();
  }
 
  public String getCreateDataPath(String param) {
    // Alias of getDataPath: createData and updateData both POST a form to a /data/{param} path and
    // differ only in the param the caller passes.
    return getDataPath(param);
  }
  
  public JcmsResource createData(String param, Form f) {
    return new JcmsResource(session.createQuery(getCreateDataPath(param)).setForm(f).post());
  }
  
  public JcmsResource createData(String param, Form f, Authentication auth) {
    return new JcmsResource(session.createQuery(getCreateDataPath(param)).setAuthentication(auth).setForm(f).post());
  }
  
  public JcmsResource updateData(String param, Form f) {
    // The String overloads go through getDataPath, while the Reference overloads post to the
    // reference as given and skip the prefix.
    return new JcmsResource(session.createQuery(getDataPath(param)).setForm(f).post());
  }
  
  public JcmsResource updateData(Reference ref, Form f) {
    return new JcmsResource(session.createQuery(ref).setForm(f).post());
  }
    
  public JcmsResource updateData(String param, Form f, Authentication auth) {
    return new JcmsResource(session.createQuery(getDataPath(param)).setAuthentication(auth).setForm(f).post());
  }
  
  public JcmsResource updateData(Reference ref, Form f, Authentication auth) {
    return new JcmsResource(session.createQuery(ref).setAuthentication(auth).setForm(f).post());
  }
  
  public JcmsResource deleteData(String param) {
    // A DELETE to the data path with no form or body attached.
    return new JcmsResource(session.createQuery(getDataPath(param)).delete());
  }
  
  public JcmsResource deleteData(Reference ref) {
    return new JcmsResource(session.createQuery(ref).delete());
  }
  
  public JcmsResource deleteData(String param, Authentication auth) {
    return new JcmsResource(session.createQuery(getDataPath(param)).setAuthentication(auth).delete());
  }
  
  public JcmsResource deleteData(Reference ref, Authentication auth) {
    return new JcmsResource(session.createQuery(ref).setAuthentication(auth).delete());
  }

  public String getCreateFileDocumentPath() {
    // Same string as getDataPath("FileDocument"): "rest/data/FileDocument".
    return JCMS_REST_PREFIX + UTS_DATA_PARAM.replace("{param}", "FileDocument");
  }
  
  public String getCreateDBFileDocumentPath() {
    // Same string as getDataPath("DBFileDocument").
    return JCMS_REST_PREFIX + UTS_DATA_PARAM.replace("{param}", "DBFileDocument");
  }

  /**
   * This overload passes fileName through; the two-argument overloads pass null, so createDocument
   * picks the part name.
   */
  public JcmsResource createFileDocument(final String fileName, final File file, final Form form) {
    return createDocument("FileDocument", fileName, file, form, null);
  }
  public JcmsResource createFileDocument(final File file, final Form form) {
    return createDocument("FileDocument", null, file, form, null);
  }

  public JcmsResource createDBFileDocument(final File file, final Form form) {
    return createDocument("DBFileDocument", null, file, form, null);
  }

  public JcmsResource createDocument(final String type,
      final String fileName,
      final File file,
      final Form form,
      final File openAPIXmlDataSource) {

    // Posts the form and two multipart parts: the document file under Util.getString(fileName,
    // "filename"), and openAPIXmlDataSource under the fixed name "OpenAPI-XmlDataSource". Every
    // createFileDocument and createDBFileDocument overload passes null for the second file.
    return new JcmsResource(session.createQuery(getCreateDataPath(type))
        .setForm(form)
        .addFormMultipartFile(Util.getString(fileName, "filename"), file)
        .addFormMultipartFile("OpenAPI-XmlDataSource", openAPIXmlDataSource)
        .post());
  }
    
  public String getUpdateFileDocumentPath(String param) {
    // Same string as getDataPath(param).
    return JCMS_REST_PREFIX + UTS_DATA_PARAM.replace("{param}", param);
  }  
  
  /**
   * Unlike createDocument, fileName is the part name exactly as given, with no fallback, and only
   * one file is attached.
   */
  public JcmsResource updateFileDocument(final String param, final String fileName, final File file, final Form form) {
    return new JcmsResource(session.createQuery(getUpdateFileDocumentPath(param))
        .setForm(form)
        .addFormMultipartFile(fileName, file)
        .post());
  }
  
  public JcmsResource updateFileDocument(final Reference ref, final String fileName, final File file, final Form form) {
    return new JcmsResource(session.createQuery(ref)
        .setForm(form)
        .addFormMultipartFile(fileName, file)
        .post());
  }
  
  public JcmsResource lock(String param) {
    // Locking and unlocking are POSTs that carry only an action parameter to the data path or
    // Reference; no form is set.
    RestQuery query = session.createQuery(getDataPath(param)).setParam("action","lock");
    return new JcmsResource(query.post()); 
  }
  
  public JcmsResource lock(Reference ref) {
    RestQuery query = session.createQuery(ref).setParam("action","lock");
    return new JcmsResource(query.post()); 
  }
  
  public JcmsResource unlock(String param) {
    RestQuery query = session.createQuery(getDataPath(param)).setParam("action","unlock");
    return new JcmsResource(query.post()); 
  }
  
  public JcmsResource unlock(Reference ref) {
    RestQuery query = session.createQuery(ref).setParam("action","unlock");
    return new JcmsResource(query.post()); 
  }
  
  /**
   * Disables (prevents) all data modifications in the portal
   * 
   * @param msg optional message sent along with the action
   * @return the result of the query
   */
  public JcmsResource disableDataWrite(String msg) {
    // msg is added only when Util.notEmpty accepts it; otherwise the action is sent on its own.
    RestQuery query = session.createQuery(getAdminStatusPath()).setParam("action","disableDataWrite");
    if (Util.notEmpty(msg)) {
      query.setParam("msg", msg);
    }
    return new JcmsResource(query.post()); 
  }
  
  /**
   * Same as for method disableDataWrite, but with an authentication.
   * 
   * @param msg optional message sent along with the action
   * @param auth the authentication to use
   * @return the result of the query
   */
  public JcmsResource disableDataWrite(String msg, Authentication auth) {
    // Authentication is chained before the action parameter; everything else matches the
    // one-argument form.
    RestQuery query = session.createQuery(getAdminStatusPath()).setAuthentication(auth).setParam("action","disableDataWrite");
    if (Util.notEmpty(msg)) {
      query.setParam("msg", msg);
    }
    return new JcmsResource(query.post()); 
  }
  
  /**
   * Enables (re-authorizes) all data modifications in the portal after it has been disabled
   * 
   * @param msg optional message sent along with the action
   * @return the result of the query
   */
  public JcmsResource enableDataWrite(String msg) {
    RestQuery query = session.createQuery(getAdminStatusPath()).setParam("action","enableDataWrite");
    if (Util.notEmpty(msg)) {
      query.setParam("msg", msg);
    }
    return new JcmsResource(query.post()); 
  }
  
  /**
   * Same as for method enableDataWrite, but with an authentication.
   * 
   * @param msg optional message sent along with the action
   * @param auth the authentication to use
   * @return the result of the query
   */
  public JcmsResource enableDataWrite(String msg, Authentication auth) {
    RestQuery query = session.createQuery(getAdminStatusPath()).setAuthentication(auth).setParam("action","enableDataWrite");
    if (Util.notEmpty(msg)) {
      query.setParam("msg", msg);
    }
    return new JcmsResource(query.post()); 
  }
  
  /**
   * Imports data from the import source with the ID given as parameter.
   * @param importSourceId ID of the import source
   * @return JcmsResource a result of the UTS method with message data
   */
  public JcmsResource importDataFromSource(String importSourceId) {
    // The check runs before any query is built, so an empty id fails at once with
    // IllegalArgumentException and nothing is sent.
    if(Util.isEmpty(importSourceId))  {
      throw new IllegalArgumentException("importSourceId must not be empty");
    }
    // The action and the source id both go as parameters on the admin status POST.
    RestQuery query = session.createQuery(getAdminStatusPath()).setParam("action","importDataFromSource")
        .setParam("importSourceId", importSourceId);
    return new JcmsResource(query.post());
  }
  
  /**
   * Same as for method importDataFromSource, but with an authentication.
   * @param importSourceId ID of the import source
   * @param auth the authentication to use
   * @return a result of the UTS method with message data
   */
  public JcmsResource importDataFromSource(String importSourceId, Authentication auth) {
    if(Util.isEmpty(importSourceId))  {
      throw new IllegalArgumentException("importSourceId must not be empty");
    }
    RestQuery query = session.createQuery(getAdminStatusPath()).setAuthentication(auth).setParam("action","importDataFromSource")
        .setParam("importSourceId", importSourceId);
    return new JcmsResource(query.post()); 
  }
  
  /*
   * ---------------------------------------------------------------------------- 
   * DataElement preset 
   * ----------------------------------------------------------------------------
   */  
  
  public JcmsResource getRootCategoryData() throws RestException {
    // Passes the literal param "$channel.root-category" through getData, so the path is
    // "rest/data/$channel.root-category" with nothing encoded.
    return getData("$channel.root-category");
  }
  
  public DataElement getRootCategory()  {
    try {
      // Keeps only the first element of the result via DataElement.getFirstDataElement; a
      // RestException gives null.
      return DataElement.getFirstDataElement(getRootCategoryData(), session);
    } catch (RestException e) {
      return null;
    }
  }
  
  public JcmsResource getRootCategoryData(final Authentication auth, final Relateds rel) throws RestException {
    return getData("$channel.root-category", auth, rel);
  }
  
  public DataElement getRootCategory(final Authentication auth, final Relateds rel) {
    try {
      return DataElement.getFirstDataElement(getRootCategoryData(auth, rel), session);
    } catch (RestException e) {
      return null;
    }
  }
  
  public JcmsResource getDefaultWorkspaceData() throws RestException {
    // Same pattern as the root category, using the literal "$channel.default-workspace".
    return getData("$channel.default-workspace");
  }
  
  public DataElement getDefaultWorkspace() {
    try {
      return DataElement.getFirstDataElement(getDefaultWorkspaceData(), session);
    } catch (RestException e) {
      return null;
    }
  }
  
  public JcmsResource getDefaultWorkspaceData(final Authentication auth, final Relateds rel) throws RestException {
    return getData("$channel.default-workspace", auth, rel);
  }
  
  public DataElement getDefaultWorkspace(final Authentication auth, final Relateds rel) {
    try {
      return DataElement.getFirstDataElement(getDefaultWorkspaceData(auth, rel), session);
    } catch (RestException e) {
      return null;
    }
  }
}
