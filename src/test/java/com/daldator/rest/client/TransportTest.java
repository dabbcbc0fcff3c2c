/*
 * Tests ClientSession, RestQuery and JcmsResource at the HTTP level against an HttpServer started
 * in the same process on a free port. The handler records each request as a Hit, then replies with
 * the next queued answer. When the queue is empty it replies 200 with <ok/>. An answer holds the
 * status, the body, then header name and value pairs. Answers must be queued in request order,
 * counting the extra requests that redirects and method overrides produce. The base URL ends in
 * /ctx without a trailing slash.
 */
package com.daldator.rest.client;

import static org.junit.Assert.*;

import com.daldator.rest.client.authentication.BasicAuthentication;
import com.daldator.rest.client.multipart.MultipartParameter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * Session and transport (ClientSession, RestQuery, JcmsResource) against a local server that
 * records each request and answers what the test set.
 */
public class TransportTest {

  /** One request as it reached the server. */
  static class Hit {
    String method, uri, body;
    Headers headers;
  }

  private HttpServer server;
  private final List<Hit> hits = new ArrayList<>();
  /**
   * First in, first out: each request removes exactly one queued answer.
   */
  private final LinkedList<String[]> answers = new LinkedList<>();
  private ClientSession session;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Hit hit = new Hit();
      hit.method = exchange.getRequestMethod();
      hit.uri = exchange.getRequestURI().toString();
      hit.headers = exchange.getRequestHeaders();
      // The body is read before replying so the whole request is recorded, and an empty body reads
      // as an empty string.
      hit.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      hits.add(hit);
      String[] answer = answers.isEmpty() ? new String[] { "200", "<ok/>" } : answers.removeFirst();
      for (int i = 2; i < answer.length; i += 2) {
        exchange.getResponseHeaders().add(answer[i], answer[i + 1]);
      }
      byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
      // -1 tells HttpServer that no body follows, which 302 and empty replies need, whereas 0
      // would mean a chunked body.
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The URL has no trailing slash, yet getBaseUrl ends with one, as the https check below shows.
    session = new ClientSession("http://127.0.0.1:" + server.getAddress().getPort() + "/ctx");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Sets the next answer: status, body, then header names and values. */
  private void answer(String... answer) {
    answers.add(answer);
  }

  private Hit last() {
    return hits.get(hits.size() - 1);
  }

  /** The cookies of the last request, sorted. */
  private String cookies() {
    // Expects a Cookie header and splits on its separator; sorting makes the check independent of
    // the order in which the client sends the cookies.
    return new TreeSet<>(Arrays.asList(last().headers.getFirst("Cookie").split("; "))).toString();
  }

  @Test
  public void openSessionChecksTheBaseUrlAndBuildsTheUserAgent() throws Exception {
    // A null, empty or non-HTTP base URL is refused by the constructor.
    for (String bad : new String[] { null, "", "ftp://host/ctx" }) {
      try {
        new ClientSession(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
    assertEquals("https://host/ctx/", new ClientSession("https://host/ctx").getBaseUrl());
    session.createQuery("rest/x").get();
    assertEquals("DaldatorJCMS-RestClient/Java/89071 (http://www.vendor.example/)",
        last().headers.getFirst("User-Agent"));
  }

  @Test
  public void getMergesParametersIntoTheQueryAndReadsTheAnswer() throws Exception {
    answer("200", "<data id=\"c_1\"/>");
    JcmsResource res = session.createQuery("rest/data/c_1?a=1").setParam("q", "é & more").get();
    assertEquals("GET", last().method);
    // The query already in the path is kept and q is appended, UTF-8 percent-encoded with %20 for
    // the space.
    assertEquals("/ctx/rest/data/c_1?a=1&q=%C3%A9%20%26%20more", last().uri);
    assertEquals("Daldator-JCMS-OpenAPI-Client-Java", last().headers.getFirst(JcmsRestConstants.CSRF_HEADER_NAME));
    assertEquals("<data id=\"c_1\"/>", res.getEntityText());
    assertEquals("c_1", ClientUtil.getString(res, "/data/@id"));
  }

  @Test
  public void postPutAndDeleteSendTheirBodies() throws Exception {
    Form form = new Form();
    form.add("title", "A & B");
    session.createQuery("rest/data/Article").setForm(form).post();
    assertEquals("POST", last().method);
    assertEquals("application/x-www-form-urlencoded", last().headers.getFirst("Content-Type"));
    // A form body encodes the space as + and the ampersand as %26, unlike the query string above.
    assertEquals("title=A+%26+B", last().body);

    File file = File.createTempFile("upload", ".txt");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "file content");
    // The file part makes the body multipart, and setParam on such a query becomes another part
    // instead of a query parameter.
    session.createQuery("rest/data/c_1").addFormMultipartFile("doc", file).setParam("title", "T").put();
    assertEquals("PUT", last().method);
    assertTrue(last().headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
    assertTrue(last().body.contains("name=\"doc\"; filename=\"" + file.getName() + "\""));
    assertTrue(last().body.contains("file content"));
    assertTrue(last().body.contains("name=\"title\""));

    session.createQuery("rest/data/c_1").setEntity(new Representation(MediaType.TEXT_XML, "<x/>".getBytes())).post();
    assertEquals("<x/>", last().body);
    assertEquals("text/xml", last().headers.getFirst("Content-Type"));

    session.createQuery("rest/data/c_1").delete();
    assertEquals("DELETE", last().method);
    assertEquals("", last().body);
  }

  @Test
  public void misusedBodiesAreRefusedBeforeSending() throws Exception {
    // A POST or PUT without a body, and a GET with one, throw before anything is sent, as the
    // empty hits list confirms; both POST and PUT give the same message.
    for (Runnable call : new Runnable[] { () -> session.createQuery("rest/x").post(),
        () -> session.createQuery("rest/x").put() }) {
      try {
        call.run();
        fail();
      } catch (RuntimeException expected) {
        assertEquals("No entity body for a POST !", expected.getMessage());
      }
    }
    try {
      session.createQuery("rest/x").setEntity(new Representation(MediaType.TEXT_XML)).get();
      fail();
    } catch (RuntimeException expected) {
      assertEquals("No entity body for a GET !", expected.getMessage());
    }
    assertTrue(hits.isEmpty());
  }

  @Test
  public void aFailureGivesRestExceptionWithTheResponse() throws Exception {
    answer("404", "<error/>");
    try {
      session.createQuery("rest/data/none").get();
      fail();
    } catch (RestException e) {
      assertEquals(404, e.getResponse().getStatus().getCode());
      // The exception message is the status code followed by its reason phrase.
      assertEquals("404 Not Found", e.getMessage());
    }
    // With the server stopped there is no answer at all, yet the exception still carries a
    // response with a non-success status.
    server.stop(0);
    try {
      session.createQuery("rest/data/none").get();
      fail();
    } catch (RestException e) {
      assertFalse(e.getResponse().getStatus().isSuccess());
    }
  }

  @Test
  public void cookiesAreKeptSentBackAndDeleted() throws Exception {
    // A session cookie, one living an hour and one living a second; all three are sent on the next
    // request.
    answer("200", "", "Set-Cookie", "JSESSIONID=s1", "Set-Cookie", "kept=k; Max-Age=3600", "Set-Cookie",
        "brief=b; Max-Age=1");
    session.createQuery("rest/a").get();
    session.createQuery("rest/b").get();
    assertEquals("[JSESSIONID=s1, brief=b, kept=k]", cookies());

    // After 1.1 s the one-second cookie has expired and is left out; the Max-Age=0 reply to this
    // request deletes kept from the following request on.
    Thread.sleep(1100);
    answer("200", "", "Set-Cookie", "kept=; Max-Age=0");
    session.createQuery("rest/c").get();
    assertEquals("[JSESSIONID=s1, kept=k]", cookies());
    session.createQuery("rest/d").get();
    assertEquals("JSESSIONID=s1", last().headers.getFirst("Cookie"));

    // removeAuthentication also drops the stored cookies, so the next request carries neither a
    // Cookie nor an Authorization header.
    session.setAuthentication(new BasicAuthentication("a", "b"));
    session.removeAuthentication();
    session.createQuery("rest/e").get();
    assertNull(last().headers.getFirst("Cookie"));
    assertNull(last().headers.getFirst("Authorization"));
  }

  @Test
  public void redirectsAreFollowedUpToTheLimit() throws Exception {
    // The relative Location is resolved against the server and followed as a GET, and the caller
    // only sees the final 200.
    answer("302", "", "Location", "/ctx/moved?x=1");
    answer("200", "<moved/>");
    assertEquals("<moved/>", session.createQuery("rest/a").get().getEntityText());
    assertEquals("GET", last().method);
    assertEquals("/ctx/moved?x=1", last().uri);

    answer("302", "", "Location", "elsewhere");
    Request request = session.getRequest(session.getReference("rest/a"), Method.GET);
    // With the last argument true the 302 is returned unfollowed, its relative Location resolved
    // against the request URL.
    Response response = session.sendRequest(request, MediaType.TEXT_XML, null, true);
    assertEquals(302, response.getStatus().getCode());
    assertEquals(session.getBaseUrl() + "rest/elsewhere", response.getRedirectRef().toString());

    // another host gets nothing of this session: the redirect is returned unfollowed
    answer("302", "", "Location", "http://localhost:" + server.getAddress().getPort() + "/ctx/moved");
    request = session.getRequest(session.getReference("rest/a"), Method.GET);
    assertEquals(302, session.sendRequest(request, MediaType.TEXT_XML, null).getStatus().getCode());

    // Earlier hits are cleared so that the count below covers only the redirect loop.
    hits.clear();
    // DEFAULT_MAX_REDIRECT + 2 redirects are queued, and the client sends that many requests
    // before giving up; with a limit of 5 that makes 7 requests, all answered with 302.
    for (int i = 0; i <= ClientSession.DEFAULT_MAX_REDIRECT + 1; i++) {
      answer("302", "", "Location", "/loop" + i);
    }
    try {
      session.createQuery("rest/a").get();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Too much redirect", e.getMessage());
    }
    assertEquals(ClientSession.DEFAULT_MAX_REDIRECT + 2, hits.size());
  }

  @Test
  public void aRefusedMethodIsResentAsPostWithTheOverrideHeader() throws Exception {
    // A single 405 is queued, so the retry as POST gets the default 200, carrying the override
    // header and the same form body.
    answer("405", "");
    Form form = new Form();
    form.add("a", "1");
    Response response = session.createQuery("rest/data/c_1").setForm(form).put();
    assertEquals(200, response.getStatus().getCode());
    assertEquals("POST", last().method);
    assertEquals("PUT", last().headers.getFirst(JcmsRestConstants.METHOD_OVERRIDE_HTTP_HEADER));
    assertEquals("a=1", last().body);
  }

  @Test
  public void languagesAndMediaTypesAreAskedFor() throws Exception {
    // A repeated language is kept once, in the order it was first added.
    session.setAcceptLanguage("fr");
    session.setAcceptLanguage("en");
    session.setAcceptLanguage("fr");
    session.setDefaultMediaType(new MediaType("application/json"));
    // The lowercase header name still feeds getContentLanguage.
    answer("200", "", "content-language", "fr");
    JcmsResource res = session.createQuery("rest/a").get();
    assertEquals("fr, en", last().headers.getFirst("Accept-Language"));
    assertEquals("application/json", last().headers.getFirst("Accept"));
    assertEquals("fr", res.getContentLanguage());

    Request request = session.getRequest(session.getReference("rest/a"), Method.GET);
    // An explicit array of media types replaces the session default for this request.
    session.sendRequest(request, new MediaType[] { MediaType.TEXT_XML, new MediaType("text/plain") }, null);
    assertEquals("text/xml, text/plain", last().headers.getFirst("Accept"));
  }

  @Test
  public void lowLevelReadsAndRequests() throws Exception {
    answer("404", "<missing/>");
    // findResource hands back a 404 as a resource, while getJcmsResource throws RestException on
    // it.
    assertEquals(404, session.findResource(session.getReference("rest/a")).getStatus().getCode());
    answer("404", "");
    try {
      session.getJcmsResource("rest/a", null);
      fail();
    } catch (RestException expected) {
    }
    answer("201", "<data/>", "Location", "/ctx/rest/data/c_9");
    JcmsResource created = session.getJcmsResource("rest/data/Article", null);
    // getCreatedDataRef resolves the Location of a 201 answer and gives null for the default 200.
    assertEquals(session.getBaseUrl() + "rest/data/c_9", session.getCreatedDataRef(created).toString());
    assertNull(session.getCreatedDataRef(session.getJcmsResource("rest/a", null)));

    Request request = session.getFormMultipartRequest(session.getReference("rest/data/c_1"),
        Arrays.asList(new MultipartParameter("title", "T")));
    // The cast selects the overload without authentication, and getFormMultipartRequest builds a
    // POST.
    session.sendRequest(request, (Authentication)null);
    assertEquals("POST", last().method);
    assertTrue(last().body.contains("name=\"title\""));
  }
}
