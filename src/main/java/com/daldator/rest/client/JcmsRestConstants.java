/*
 * Holds HTTP header names, the key for the response header attribute, and the relative URI
 * templates of the JCMS REST API. Each template starts with '/' and may contain {placeholders},
 * which JcmsApp fills with String.replace after adding the "rest" prefix. The Lucene paths are
 * built from UTS_LUCENE, giving "/lucene/publications" and "/lucene/categories".
 */
package com.daldator.rest.client;

public interface JcmsRestConstants {
  
  public static final String METHOD_OVERRIDE_HTTP_HEADER = "X-HTTP-Method-Override";
  
  public static final String CSRF_HEADER_NAME = "X-Jcms-CSRF-Header";

  /**
   * The attribute key under which JcmsResource looks up the Form of response headers.
   */
  public static final String HTTP_HEADERS                       = "org.restlet.http.headers";
  public static final String UTS_MEMBER_ITEM                    = "/data/Member/{login}"; 
  public static final String UTS_MEMBER_PHOTO_UPDATE            = "/data/Member/updatephoto/{login}";
  
  public static final String UTS_WHOAMI_ITEM                    = "/WhoAmI"; 
  
  /**
   * Among the values JcmsApp puts in {param} are "Member", "FileDocument", a ';'-joined list of
   * references and "$channel." strings.
   */
  public static final String UTS_DATA_PARAM                     = "/data/{param}"; 
  public static final String UTS_DATA_CHILDREN                  = "/data/children/{id}";
  
  public static final String UTS_DATATYPE_LIST                  = "/types";
  public static final String UTS_DATATYPE_ITEM                  = "/types/{typeshortclassname}";
  
  public static final String UTS_WORKFLOWS                      = "/workflows";
  public static final String UTS_WORKFLOWS_ITEM                 = "/workflows/{wfid}";

  public static final String UTS_SEARCH                         = "/search"; 
  public static final String UTS_ADMIN                          = "/admin/status"; 
  public static final String UTS_JSYNC                          = "/jsync";
  public static final String UTS_JSYNC_REPLICA                  = "/jsync/{replica}";  
  
  public static final String UTS_PRIVATE_RESOURCE               = "/connect"; 
  
  public static final String UTS_LUCENE                         = "/lucene";
  public static final String UTS_LUCENE_PUBLICATIONS            = UTS_LUCENE+"/publications";
  public static final String UTS_LUCENE_CATEGORIES              = UTS_LUCENE+"/categories";
  
  public static final String UTS_CACHES                         = "/caches";
  
}
