/*
 * Holds one HTTP client for a base URL, together with the cookies, authentication, accepted
 * languages and User-Agent that requests sent through it carry. Each sendRequest overload narrows
 * to followRedirect. followRedirect picks an authentication and stamps the request with agent,
 * cookies, accepted media types, credentials and languages. It then sends the request, lets the
 * authentication rewrite the response, stores the returned cookies, retries as POST with a
 * method-override header on a 405, and follows same-host redirects by recursing with a GET. The
 * two cookie maps persist across calls; storeCookies and setCookies are synchronized, and
 * removeAuthentication empties both maps along with the authentication.
 */
package com.daldator.rest.client;

import com.daldator.rest.client.multipart.HttpClientFormMultipartRepresentation;
import com.daldator.rest.client.multipart.MultipartParameter;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Client;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.util.Series;

/**
 * Gestion des cookies (un cookie n'a qu'un HttpClient possible)
 * 
 */
public class ClientSession implements JcmsRestConstants {

  /**
   * Revision keyword string from which the constructor extracts the number placed in the
   * User-Agent.
   */
  public static final String REVISION = "$Revision: 89071 $";

  /**
   * Created once in the constructor, with HTTPS or HTTP chosen from the base URL scheme; the first
   * send, the override retry and redirected GETs all go through it.
   */
  private Client             client             = null;
  /**
   * Session-wide authentication, used when no valid specific one is passed; followRedirect clears
   * it once it reports itself deprecated.
   */
  private Authentication     authentication;
  private String             baseUrl;
  /**
   * Stays null until the first setAcceptLanguage call creates it; when not empty, its entries are
   * added to every outgoing request.
   */
  private List<Preference<Language>> acceptLanguages;

  public ClientSession(String baseUrl) {
    super();
    if (Util.isEmpty(baseUrl) || !baseUrl.startsWith("http")) {
      throw new IllegalArgumentException("Bad baseUrl :" + baseUrl
          + " (must begins with http and contains the target context path)");
    }
    this.baseUrl = baseUrl;
    if (!baseUrl.endsWith("/")) {
      this.baseUrl += "/";
    }
    // A base URL starting with https selects HTTPS; any other accepted URL, which starts with
    // http, selects HTTP.
    client = new Client(this.baseUrl.startsWith("https") ? Protocol.HTTPS : Protocol.HTTP);

    // Construction de l'UserAgent
    final String PREFIX_REV = "$Revision: ";
    // Cuts the prefix and the last two characters (space and dollar sign) off the keyword, leaving
    // only the number; a keyword shorter than the prefix plus two characters gives "dev".
    String revNumber = REVISION.length() < PREFIX_REV.length() + 2 ? "dev" : REVISION.substring(
        PREFIX_REV.length(), REVISION.length() - 2);
    userAgent = "DaldatorJCMS-RestClient/Java/" + revNumber + " (http://www.vendor.example/)";
  }

  public Client getClient() {
    return client;
  }

  /**
   * Accepted media type used by the overloads that take none; text/xml unless changed.
   */
  private MediaType defaultMediaType = MediaType.TEXT_XML;

  public MediaType getDefaultMediaType() {
    return defaultMediaType;
  }

  public void setDefaultMediaType(MediaType defaultMediaType) {
    this.defaultMediaType = defaultMediaType;
  }

  public void setAuthentication(Authentication authentication) {
    this.authentication = authentication;
  }

  /**
   * Replaces both cookie maps with empty ones, so later requests carry no cookies from before;
   * returns the previous authentication, which may be null.
   */
  public Authentication removeAuthentication() {
    Authentication oldAuth = this.authentication;
    this.authentication = null;
    storedCookies = new HashMap<String, StoredCookie>();
    sessionCookies = new HashMap<String, Cookie>();
    return oldAuth;
  }

  // gestion des cookies
  private Map<String, StoredCookie> storedCookies  = new HashMap<String, StoredCookie>();
  /**
   * Cookies whose max age is negative, kept by name with no expiry check; storeCookie removes a
   * name from the other map when it stores it, so a name is in at most one of the two maps.
   */
  private Map<String, Cookie>       sessionCookies = new HashMap<String, Cookie>();

  public synchronized void storeCookies(Series<CookieSetting> cookies) {
    for (CookieSetting cookieSetting : cookies) {
      storeCookie(cookieSetting);
    }
  }

  /**
   * Routes by max age: positive stores the cookie with its lifetime, zero deletes the name from
   * both maps, negative keeps it as a session cookie. A later setting for the same name replaces
   * the earlier one.
   */
  private void storeCookie(CookieSetting cookieSetting) {
    if (cookieSetting.getMaxAge() > 0) {
      storedCookies.put(cookieSetting.getName(),
          new StoredCookie(cookieSetting, cookieSetting.getMaxAge()));
      sessionCookies.remove(cookieSetting.getName());
    } else if (cookieSetting.getMaxAge() == 0) {
      // si le cookie existait on le supprime
      storedCookies.remove(cookieSetting.getName());
      sessionCookies.remove(cookieSetting.getName());
    } else {
      // c'est un cookie de session really basic (on ne garde pas la gestion de date/version etc..)
      storedCookies.remove(cookieSetting.getName());
      sessionCookies.put(cookieSetting.getName(), cookieSetting);
    }

  }

  /**
   * Adds every stored cookie that StoredCookie does not report as too old, then every session
   * cookie; expired stored cookies are skipped but stay in the map.
   */
  public synchronized void setCookies(Request request) {
    if (storedCookies != null) {
      for (StoredCookie storedCookie : storedCookies.values()) {
        if (!storedCookie.isTooOld()) {
          request.getCookies().add(storedCookie.getCookie());
        }
      }
    }
    for (Cookie cookie : sessionCookies.values()) {
      request.getCookies().add(cookie);
    }
  }

  /**
   * Plain concatenation onto the slash-terminated base URL, so a url with a leading slash gives a
   * double slash.
   */
  public Reference getReference(String url) {
    return new Reference(baseUrl + url);
  }

  /**
   * Adds the language to the list sent with every request, skipping it when an equal preference is
   * already present.
   */
  public synchronized void setAcceptLanguage(String language) {
    Language lan = new Language(language);
    Preference<Language> pref = new Preference<Language>(lan);
    if (acceptLanguages == null) {
      acceptLanguages = new ArrayList<Preference<Language>>();
    }
    if (!acceptLanguages.contains(pref)) {
      this.acceptLanguages.add(pref);
    }
  }

  // Methodes de façades

  public Response sendRequest(Request request, MediaType[] preferedMediaType,
      Authentication specificAuthentication, int max_redirect) {
    // Starts the redirect chain at depth 0.
    return followRedirect(request, preferedMediaType, specificAuthentication, 0, max_redirect);
  }

  public Response sendRequest(Request request, MediaType preferedMediaType,
      Authentication specificAuthentication, int max_redirect) {
    return sendRequest(request, new MediaType[] { preferedMediaType }, specificAuthentication,
        max_redirect);
  }

  public static int DEFAULT_MAX_REDIRECT     = 3;

  /**
   * Limit value that turns redirect following off; followRedirect then returns the redirect
   * response itself.
   */
  public static int NOFOLLOWREDIRECT_MAX_REDIRECT = -1;

  public Response sendRequest(Request request, MediaType[] preferedMediaType,
      Authentication specificAuthentication) {
    return sendRequest(request, preferedMediaType, specificAuthentication, DEFAULT_MAX_REDIRECT);
  }

  public Response sendRequest(Request request, MediaType preferedMediaType,
      Authentication specificAuthentication) {
    return sendRequest(request, preferedMediaType, specificAuthentication, DEFAULT_MAX_REDIRECT);
  }

  public Response sendRequest(Request request, Authentication specificAuthentication) {
    return sendRequest(request, defaultMediaType, specificAuthentication);
  }

  public Response sendRequest(Reference ref, Method method, Authentication specificAuthentication) {
    return sendRequest(getRequest(ref, method), defaultMediaType, specificAuthentication);
  }

  public Response sendRequest(Request request, MediaType[] preferedMediaType,
      Authentication specificAuthentication, boolean noFollowRedirect) {
    // true maps to the no-follow limit, false to the default limit.
    return sendRequest(request, preferedMediaType, specificAuthentication,
        noFollowRedirect ? NOFOLLOWREDIRECT_MAX_REDIRECT : DEFAULT_MAX_REDIRECT);
  }
  
  public Response sendRequest(Request request, MediaType preferedMediaType,
      Authentication specificAuthentication, boolean noFollowRedirect) {
    return sendRequest(request, preferedMediaType, specificAuthentication,
        noFollowRedirect ? NOFOLLOWREDIRECT_MAX_REDIRECT : DEFAULT_MAX_REDIRECT);
  }
  
  /**
   * Sends one request and, by recursion, any same-host redirects. A specificAuthentication that is
   * present and not deprecated wins; otherwise the session authentication is used, or dropped if
   * deprecated. Returns null for a null request or a response without a status.
   */
  private Response followRedirect(Request request, MediaType[] preferedMediaType,
      Authentication specificAuthentication, int redirectNumber, int max_redirect) {
    // TODO depassé la limite => retourne la réponse 303 ??
    
    Authentication usedAuth = null;
    if (specificAuthentication != null && specificAuthentication.isDeprecated() == false) {
      // si une specificAuthentication est demandé la globale est ignoré (mais pas dispatchée)
      usedAuth = specificAuthentication;
    } else if (this.authentication != null) {
      // A deprecated session authentication is cleared before anything is sent, so this request
      // and later ones go without it; the cookies are kept.
      if (this.authentication.isDeprecated()) {
        // si l'authentique en cours est déprecié, on la supprime.
        // (solution moins brutale que de supprimer ttes les cookies)
        this.authentication = null;
      } else {
        usedAuth = this.authentication;
      }
    }

    // Checked after the authentication choice, so a deprecated session authentication is dropped
    // even when nothing is sent.
    if (request == null) {
      return null;
    }

    if (userAgent != null) {
      request.getClientInfo().setAgent(userAgent);
    }

    // Ajout de l'authantication
    setCookies(request);
    ClientUtil.setPreferedMediaType(request, preferedMediaType);
    if (usedAuth != null) {
      usedAuth.addAuthentication(request);
    }

    // Ajout des acceptLanguage
    if (Util.notEmpty(acceptLanguages)) {
      for (Preference<Language> langPref : acceptLanguages) {
        request.getClientInfo().getAcceptedLanguages().add(langPref);
      }
    }

    // The authentication may replace the response, for example with a success code when
    // authentication was not needed, before its status and cookies are examined.
    Response result = client.handle(request);
    if (usedAuth != null) {
      result = usedAuth.updateAuthenticationResult(this, request, result);
    }
    if (result == null || result.getStatus() == null) {
      // TODO : à faire dans le client ?
      return null;
    }

    // Cookies are stored before the 405 retry and before redirect handling, so the retry and the
    // redirected GET carry them.
    storeCookies(result.getCookieSettings());

    // On a 405 the request is resent once as POST, with the original method name in the override
    // header; the retry result goes through the same authentication and cookie steps.
    if (result.getStatus().equals(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED)) {
      // Si la méthode n'est pas autorisée par le proxy, on l'envoit en POST avec un entête :
      // override-method
      ClientUtil.addHttpHeader(request, METHOD_OVERRIDE_HTTP_HEADER, request.getMethod().toString());
      // Changes the caller's request object itself, so after return it holds POST and the extra
      // header.
      request.setMethod(Method.POST);
      result = client.handle(request);
      if (usedAuth != null) {
        result = usedAuth.updateAuthenticationResult(this, request, result);
      }
      if (result == null || result.getStatus() == null) {
        // TODO : à faire dans le client ?
        return null;
      }
      storeCookies(result.getCookieSettings());
    }

    // Worked example with max_redirect 3: depths 0 to 3 may follow, so 4 redirects are followed. A
    // redirect received at depth 4 throws. A redirect to another host is returned unchanged, so that
    // the cookies and credentials of this one are not sent there.
    if (result.getStatus().isRedirection() && max_redirect != NOFOLLOWREDIRECT_MAX_REDIRECT
        && request.getResourceRef().getHostDomain().equalsIgnoreCase(result.getRedirectRef().getHostDomain())) {
      // Si la limite de redirections est dépassée on lève une exception
      if (redirectNumber > max_redirect) {
        throw new RuntimeException("Too much redirect");
      }
      // A fresh GET with no entity, whatever the original method; the recursive call passes the
      // same specificAuthentication and adds cookies, languages and agent again.
      Request newRequest = new Request(Method.GET, result.getRedirectRef());
      result = followRedirect(newRequest, preferedMediaType, specificAuthentication, redirectNumber + 1, max_redirect);
    }
    return result;
  }

  // Création de requêtes

  public Request getRequest(Reference ref, Method method) {
    return ClientUtil.getRequest(ref, method);
  }

  /**
   * Builds a POST whose body is the multipart form of the given parameters; send it with
   * sendRequest like any other request.
   */
  public Request getFormMultipartRequest(Reference ref, List<MultipartParameter> multiPartParams) {
    Request request = new Request();
    request.setResourceRef(ref);
    request.setMethod(Method.POST);
    request.setEntity(new HttpClientFormMultipartRepresentation(multiPartParams));
    return request;
  }

  /**
   * @return the baseUrl
   */
  public String getBaseUrl() {
    return baseUrl;
  }

  // TODO JcmsAtom.getEdit
  public JcmsResource findResource(Reference ref) {
    // Sent with the session authentication and the default media type; the response is wrapped
    // whatever its status.
    Response response = sendRequest(ref, Method.GET, null);
    return new JcmsResource(response);
  }


  public JcmsResource getJcmsResource(String ref, Authentication authentication) throws RestException {
    return getJcmsResource(getReference(ref), authentication);
  }

  /**
   * Envoit une requête à l'adresse ref
   */
  public JcmsResource getJcmsResource(Reference ref, Authentication authentication)
      throws RestException {
    // Any non-success status, including a redirect that was not followed, becomes a RestException
    // carrying the response.
    Response response = sendRequest(ref, Method.GET, authentication);
    if (response.getStatus().isSuccess()) {
      return new JcmsResource(response);
    } 
    throw new RestException(response);
  }

  // Uniquement pour des opération de recherche Suggest, AutoComplete, ....
  public RestQuery createQuery(String q) {
    return new RestQuery(this, q);
  }

  public RestQuery createQuery(Reference ref) {
    return new RestQuery(this, ref);
  }

  /**
   * Returns the redirect reference only for a 201 Created result that has one; otherwise null.
   */
  public Reference getCreatedDataRef(JcmsResource result) {
    if (result.getStatus().equals(Status.SUCCESS_CREATED)) {
      if (result.getRedirectRef() != null) {
        return result.getRedirectRef();
      }
    }
    return null;
  }

  // User-Agent
  private String userAgent = null;

  public String getUserAgent() {
    return userAgent;
  }

  /**
   * Setting null stops followRedirect from setting any agent on requests.
   */
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

}
