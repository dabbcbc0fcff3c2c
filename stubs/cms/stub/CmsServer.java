/*
 * Stand-in for the content-management server whose REST API the client calls: that server is a
 * whole host program that can't be had here. It holds its data in memory, starting from a seed file
 * written in the XML that it answers with (stubs/cms/seed.xml), and computes each answer from what
 * it holds and what it is sent.
 *
 * Start: stub.CmsServer PORT SEED_FILE [RSA_PUBLIC_KEY_PEM], listening on this machine only.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class CmsServer implements HttpHandler {

  /** Fields that are kept but never sent. */
  private static final Set<String> SECRET_FIELDS = Set.of("password", "authKey");

  /** Parameters that are no field of the data written. */
  private static final Set<String> NOT_FIELDS = Set.of("action", "related", "authKey");

  /** Ends a request with its status and message. */
  @SuppressWarnings("serial")
  private static class Refused extends RuntimeException {
    final int status;

    Refused(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** One request: what it carries, who sent it, and the status to answer. */
  private static class Call {
    HttpExchange exchange;
    String method;
    String base;
    Element member;
    int status = 200;
    Map<String, List<String>> params = new LinkedHashMap<>();
    Map<String, Map.Entry<String, byte[]>> files = new LinkedHashMap<>();

    String param(String name) {
      return params.containsKey(name) ? params.get(name).get(0) : null;
    }

    List<String> params(String name) {
      return params.getOrDefault(name, List.of());
    }

    String header(String name) {
      return exchange.getRequestHeaders().getFirst(name);
    }
  }

  private final HttpServer server;
  private final PublicKey jwtKey;
  private final Element seed;
  private final Map<String, Element> datas = new LinkedHashMap<>();
  /** JSESSIONID to member id. */
  private final Map<String, String> sessions = new HashMap<>();
  private final Set<String> disabledMembers = new HashSet<>();
  /** Data id to {member id, date}. */
  private final Map<String, String[]> locks = new HashMap<>();
  /** Download path to content. */
  private final Map<String, byte[]> files = new HashMap<>();
  private boolean dataWriteEnabled = true;
  private String message = "";
  private int lastId = 0;

  /**
   * Loads the seed and starts answering on localhost.
   *
   * @param port the port, 0 for a free one
   * @param jwtKey the key that checks the JWT signatures, null to refuse them all
   */
  public CmsServer(int port, String seedFile, PublicKey jwtKey) throws Exception {
    this.jwtKey = jwtKey;
    this.seed = new SAXBuilder().build(new File(seedFile)).getRootElement();
    for (Element data : elements(seed, "data")) {
      datas.put(data.getAttributeValue("id"), stamp((Element)data.clone()));
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
    server.start();
  }

  public String getBaseUrl() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    PublicKey key = null;
    if (args.length > 2) {
      String pem = Files.readString(Paths.get(args[2])).replaceAll("-----[^-]+-----|\\s", "");
      key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
    System.out.println(new CmsServer(Integer.parseInt(args[0]), args[1], key).getBaseUrl());
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    Call call = new Call();
    call.exchange = exchange;
    Object body;
    try {
      read(call);
      body = route(call);
    } catch (Refused e) {
      call.status = e.status;
      body = new Element("error").setText(e.getMessage());
    } catch (Exception e) {
      call.status = 500;
      body = new Element("error").setText(e.toString());
    }
    byte[] bytes = body instanceof byte[] ? (byte[])body : new byte[0];
    if (body instanceof Element) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new XMLOutputter().output(new org.jdom.Document((Element)body), out);
      bytes = out.toByteArray();
      exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    }
    exchange.getResponseHeaders().set("Content-Language", language(exchange));
    exchange.sendResponseHeaders(call.status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** Reads the query, the url-encoded or multipart body, and the method, overridden or not. */
  private void read(Call call) throws Exception {
    HttpExchange exchange = call.exchange;
    call.base = "http://" + call.header("Host") + "/";
    addQuery(call.params, exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    String type = String.valueOf(call.header("Content-Type"));
    if (type.startsWith("application/x-www-form-urlencoded")) {
      addQuery(call.params, new String(body, StandardCharsets.UTF_8));
    } else if (type.startsWith("multipart/form-data")) {
      readParts(call, body, "--" + type.substring(type.indexOf("boundary=") + 9));
    }
    String override = call.header("X-HTTP-Method-Override");
    boolean post = exchange.getRequestMethod().equals("POST");
    call.method = post && override != null ? override.toUpperCase() : exchange.getRequestMethod();
  }

  private static void addQuery(Map<String, List<String>> params, String query) {
    for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
      String[] nameValue = pair.split("=", 2);
      params.computeIfAbsent(decode(nameValue[0]), k -> new ArrayList<>())
          .add(nameValue.length > 1 ? decode(nameValue[1]) : "");
    }
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  /** Each part of a multipart body: a file when it has a file name, else a parameter. */
  private static void readParts(Call call, byte[] body, String boundary) {
    for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
      int headEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
      if (name.find()) {
        Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
        byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        if (fileName.find()) {
          call.files.put(name.group(1), Map.entry(fileName.group(1), content));
        } else {
          call.params.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
        }
      }
    }
  }

  private Object route(Call call) throws Exception {
    String[] path = call.exchange.getRequestURI().getRawPath().substring(1).split("/");
    for (int i = 0; i < path.length; i++) {
      path[i] = decode(path[i]);
    }
    if (!path[0].equals("rest")) {
      byte[] file = files.get(String.join("/", path));
      if (file == null || !call.method.equals("GET")) {
        throw new Refused(404, "No file here");
      }
      return file;
    }
    call.member = authenticate(call);
    String resource = path.length > 1 ? path[1] : "";
    String id = path.length > 2 ? path[2] : null;
    boolean read = call.method.equals("GET");
    if (!read && (call.member == null || call.header("X-Jcms-CSRF-Header") == null)) {
      throw new Refused(403, "A write needs a member and the CSRF header");
    }
    if (!read && !resource.equals("data") && !resource.equals("admin")) {
      throw new Refused(405, call.method + " is not allowed here");
    }
    switch (resource) {
      case "WhoAmI":
        if (call.member == null) {
          throw new Refused(401, "Anonymous");
        }
        return out(call, call.member);
      case "types":
        return types(id);
      case "workflows":
        if (id == null) {
          return dataset(call, select(data -> "Workflow".equals(data.getAttributeValue("class"))));
        }
        Element workflow = get(id);
        if (!"Workflow".equals(workflow.getAttributeValue("class"))) {
          throw new Refused(404, id + " is no workflow");
        }
        return out(call, workflow);
      case "search":
        return search(call);
      case "admin":
        return admin(call);
      case "data":
        return data(call, Arrays.copyOfRange(path, 2, path.length));
      default:
        throw new Refused(404, "No resource " + resource);
    }
  }

  /**
   * Basic, JWT or authKey credentials give their member and start a session; wrong ones answer 401
   * and end the session that the request carries. Else the JSESSIONID cookie gives the member, if
   * any.
   */
  private Element authenticate(Call call) {
    String authorization = String.valueOf(call.header("Authorization"));
    String sessionId = null;
    for (String cookie : String.valueOf(call.header("Cookie")).split(";\\s*")) {
      sessionId = cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : sessionId;
    }
    Element member;
    if (authorization.startsWith("Basic ")) {
      String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
          StandardCharsets.UTF_8).split(":", 2);
      member = member(credentials[0], false);
      member = member != null && credentials.length > 1 && credentials[1].equals(field(member, "password"))
          ? member : null;
    } else if (authorization.startsWith("Bearer ")) {
      member = member(jwtLogin(authorization.substring(7)), false);
    } else if (call.param("authKey") != null) {
      List<Element> owners = select(data -> call.param("authKey").equals(field(data, "authKey")));
      member = owners.isEmpty() ? null : owners.get(0);
    } else {
      String memberId = sessions.get(sessionId);
      return memberId == null ? null : datas.get(memberId);
    }
    if (member == null || disabledMembers.contains(member.getAttributeValue("id"))) {
      sessions.remove(sessionId);
      throw new Refused(401, "Wrong credentials");
    }
    String newSessionId = UUID.randomUUID().toString();
    sessions.put(newSessionId, member.getAttributeValue("id"));
    call.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + newSessionId + "; Path=/");
    return member;
  }

  /** @return the subject of a JWT signed RS256 by jwtKey and not expired, or null */
  private String jwtLogin(String token) {
    try {
      return new JwtConsumerBuilder().setVerificationKey(jwtKey).setRequireExpirationTime()
          .setSkipDefaultAudienceValidation().build().processToClaims(token).getSubject();
    } catch (Exception e) {
      return null;
    }
  }

  private Object data(Call call, String[] path) throws Exception {
    if (!call.method.equals("GET")) {
      checkDataWrite();
    }
    if (path.length == 3 && path[0].equals("Member") && path[1].equals("updatephoto")) {
      return photo(call, member(path[2], true));
    }
    if (path.length == 2 && path[0].equals("Member")) {
      return memberAction(call, member(path[1], true));
    }
    if (path.length == 2 && path[0].equals("children") && call.method.equals("GET")) {
      return dataset(call, select(data -> path[1].equals(field(data, "parent"))));
    }
    if (path.length != 1) {
      throw new Refused(404, "No such data path");
    }
    String param = path[0];
    switch (call.method) {
      case "GET":
        return readData(call, param);
      case "POST":
        boolean className = !datas.containsKey(param) && Character.isUpperCase(param.charAt(0));
        return className ? create(call, param) : update(call, get(param));
      case "DELETE":
        datas.remove(get(param).getAttributeValue("id"));
        call.status = 204;
        return null;
      default:
        throw new Refused(405, call.method + " is not allowed on a data");
    }
  }

  /** An id, a preset, ids joined by ';' or a class name. */
  private Object readData(Call call, String param) {
    for (Element preset : elements(seed, "preset")) {
      param = param.equals(preset.getAttributeValue("name")) ? preset.getText() : param;
    }
    if (datas.containsKey(param)) {
      return out(call, datas.get(param));
    }
    List<Element> list = new ArrayList<>();
    if (param.contains(";")) {
      for (String id : param.split(";")) {
        list.add(get(id));
      }
    } else {
      String type = param;
      list = select(data -> type.equals(data.getAttributeValue("class")));
    }
    if (list.isEmpty()) {
      throw new Refused(404, "No data " + param);
    }
    return dataset(call, list);
  }

  private Object create(Call call, String type) throws Exception {
    Element data = new Element("data").setAttribute("id", "d_" + ++lastId).setAttribute("class", type);
    write(call, stamp(data));
    datas.put(data.getAttributeValue("id"), data);
    call.status = 201;
    call.exchange.getResponseHeaders().set("Location", call.base + "rest/data/" + data.getAttributeValue("id"));
    return out(call, data);
  }

  private Object update(Call call, Element data) throws Exception {
    String action = String.valueOf(call.param("action"));
    if (action.equals("lock")) {
      locks.put(data.getAttributeValue("id"), new String[] { call.member.getAttributeValue("id"), now() });
    } else if (action.equals("unlock")) {
      locks.remove(data.getAttributeValue("id"));
    } else {
      write(call, data);
      setField(data, "mdate", now());
    }
    return out(call, data);
  }

  /**
   * Sets the fields sent; a file is kept for download and its field gives the path, and an
   * OpenAPI-XmlDataSource file gives more fields in the XML of a data.
   */
  private void write(Call call, Element data) throws Exception {
    for (Map.Entry<String, List<String>> param : call.params.entrySet()) {
      if (!NOT_FIELDS.contains(param.getKey())) {
        setField(data, param.getKey(), param.getValue().get(0));
      }
    }
    for (Map.Entry<String, Map.Entry<String, byte[]>> file : call.files.entrySet()) {
      if (file.getKey().equals("OpenAPI-XmlDataSource")) {
        Element source = new SAXBuilder().build(new ByteArrayInputStream(file.getValue().getValue())).getRootElement();
        for (Element field : elements(source, "field")) {
          setField(data, field.getAttributeValue("name"), field.getText());
        }
      } else {
        setField(data, file.getKey(), store(data, file.getValue()));
      }
    }
  }

  private String store(Element data, Map.Entry<String, byte[]> file) {
    String path = "upload/" + data.getAttributeValue("id") + "/" + file.getKey();
    files.put(path, file.getValue());
    return path;
  }

  private Object photo(Call call, Element member) {
    if (call.method.equals("PUT") && !call.files.isEmpty()) {
      setField(member, "photo", store(member, call.files.values().iterator().next()));
    } else if (call.method.equals("DELETE")) {
      member.removeContent(fieldElement(member, "photo"));
    } else {
      throw new Refused(400, "PUT a photo or DELETE it");
    }
    return out(call, member);
  }

  private Object memberAction(Call call, Element member) {
    String action = String.valueOf(call.param("action"));
    String id = member.getAttributeValue("id");
    if (call.method.equals("GET")) {
      return out(call, member);
    } else if (!isAdmin(call.member)) {
      throw new Refused(403, "Only an admin can do that");
    } else if (action.equals("disable")) {
      disabledMembers.add(id);
      sessions.values().removeIf(id::equals);
    } else if (action.equals("enable") && call.param("password") != null) {
      disabledMembers.remove(id);
      setField(member, "password", call.param("password"));
    } else {
      throw new Refused(400, "Unknown action " + action);
    }
    return out(call, member);
  }

  private Object search(Call call) {
    String text = String.valueOf(call.param("text")).toLowerCase();
    List<String> types = call.params("types");
    return dataset(call, select(data -> (types.isEmpty() || types.contains(data.getAttributeValue("class")))
        && elements(data, "field").stream().anyMatch(field -> !SECRET_FIELDS.contains(field.getAttributeValue("name"))
            && field.getText().toLowerCase().contains(text))));
  }

  /** Each class held, with the names of its fields. */
  private Element types(String name) {
    Map<String, Set<String>> fieldsByType = new TreeMap<>();
    for (Element data : datas.values()) {
      Set<String> fields = fieldsByType.computeIfAbsent(data.getAttributeValue("class"), k -> new TreeSet<>());
      for (Element field : elements(data, "field")) {
        fields.add(field.getAttributeValue("name"));
      }
    }
    Element types = new Element("types");
    for (Map.Entry<String, Set<String>> entry : fieldsByType.entrySet()) {
      Element type = new Element("type").setAttribute("name", entry.getKey());
      for (String field : entry.getValue()) {
        if (!SECRET_FIELDS.contains(field)) {
          type.addContent(new Element("field").setAttribute("name", field));
        }
      }
      if (entry.getKey().equals(name)) {
        return type;
      }
      types.addContent(type);
    }
    if (name != null) {
      throw new Refused(404, "No type " + name);
    }
    return types;
  }

  private Element admin(Call call) {
    String action = String.valueOf(call.param("action"));
    if (!call.method.equals("GET")) {
      if (!isAdmin(call.member)) {
        throw new Refused(403, "Only an admin can do that");
      } else if (action.equals("disableDataWrite") || action.equals("enableDataWrite")) {
        dataWriteEnabled = action.equals("enableDataWrite");
        message = call.param("msg") == null ? "" : call.param("msg");
      } else if (action.equals("importDataFromSource")) {
        return importData(call.param("importSourceId"));
      } else {
        throw new Refused(400, "Unknown action " + action);
      }
    }
    Element status = new Element("status");
    status.addContent(new Element("dataWriteEnabled").setText(String.valueOf(dataWriteEnabled)));
    status.addContent(new Element("message").setText(message));
    status.addContent(new Element("dataCount").setText(String.valueOf(datas.size())));
    return status;
  }

  private void checkDataWrite() {
    if (!dataWriteEnabled) {
      throw new Refused(503, "Data writes are disabled: " + message);
    }
  }

  private Element importData(String sourceId) {
    checkDataWrite();
    for (Element source : elements(seed, "importSource")) {
      if (source.getAttributeValue("id").equals(sourceId)) {
        for (Element imported : elements(source, "data")) {
          Element data = stamp((Element)imported.clone()).setAttribute("id", "d_" + ++lastId);
          datas.put(data.getAttributeValue("id"), data);
        }
        return new Element("import").setAttribute("source", sourceId)
            .setAttribute("created", String.valueOf(elements(source, "data").size()));
      }
    }
    throw new Refused(404, "No import source " + sourceId);
  }

  /** A copy to send: its url, no secret field, and the related fields that the call asks. */
  private Element out(Call call, Element data) {
    Element copy = bare(call, data);
    String id = data.getAttributeValue("id");
    String[] lock = locks.get(id);
    for (String name : call.params("related")) {
      Element related = new Element("related").setAttribute("name", name);
      if (name.equals("isLocked")) {
        related.setText(String.valueOf(lock != null));
      } else if (name.equals("lockMember") || name.equals("lockDate")) {
        related.setText(lock == null ? null : lock[name.equals("lockMember") ? 0 : 1]);
      } else if (name.equals("linkCount") || name.equals("allReferrerSet")) {
        List<Element> referrers = select(other -> other != data && elements(other, "field").stream()
            .anyMatch(field -> field.getText().equals(id)));
        related.setText(name.equals("linkCount") ? String.valueOf(referrers.size()) : null);
        referrers.forEach(referrer -> related.addContent(bare(call, referrer)));
      } else if (name.equals("childrenSet")) {
        select(child -> id.equals(field(child, "parent"))).forEach(child -> related.addContent(bare(call, child)));
      } else {
        related.setText(field(data, name));
      }
      if (related.getContentSize() > 0) {
        copy.addContent(related);
      }
    }
    return copy;
  }

  private Element bare(Call call, Element data) {
    Element copy = ((Element)data.clone()).setAttribute("url", call.base + "rest/data/" + data.getAttributeValue("id"));
    copy.getChildren("field").removeIf(field -> SECRET_FIELDS.contains(((Element)field).getAttributeValue("name")));
    return copy;
  }

  private Element dataset(Call call, List<Element> list) {
    Element dataset = new Element("dataset");
    list.forEach(data -> dataset.addContent(out(call, data)));
    return dataset;
  }

  /** The data dates and main language, where the data has none. */
  private Element stamp(Element data) {
    for (String name : new String[] { "pdate", "cdate", "mdate", "mainLanguage" }) {
      if (fieldElement(data, name) == null) {
        setField(data, name, name.equals("mainLanguage") ? seed.getAttributeValue("languages").split(" ")[0] : now());
      }
    }
    return data;
  }

  private String language(HttpExchange exchange) {
    List<String> languages = Arrays.asList(seed.getAttributeValue("languages").split(" "));
    String accepted = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Language"));
    for (String language : accepted.split(",")) {
      if (languages.contains(language.split(";")[0].trim())) {
        return language.split(";")[0].trim();
      }
    }
    return languages.get(0);
  }

  private Element get(String id) {
    if (!datas.containsKey(id)) {
      throw new Refused(404, "No data " + id);
    }
    return datas.get(id);
  }

  private Element member(String login, boolean required) {
    List<Element> members = select(data -> "Member".equals(data.getAttributeValue("class"))
        && login != null && login.equals(field(data, "login")));
    if (members.isEmpty() && required) {
      throw new Refused(404, "No member " + login);
    }
    return members.isEmpty() ? null : members.get(0);
  }

  private boolean isAdmin(Element member) {
    return member != null && "true".equals(field(member, "isAdmin"));
  }

  private List<Element> select(Predicate<Element> test) {
    List<Element> result = new ArrayList<>();
    datas.values().stream().filter(test).forEach(result::add);
    return result;
  }

  @SuppressWarnings("unchecked")
  private static List<Element> elements(Element parent, String name) {
    return new ArrayList<>(parent.getChildren(name));
  }

  private static Element fieldElement(Element data, String name) {
    for (Element field : elements(data, "field")) {
      if (name.equals(field.getAttributeValue("name"))) {
        return field;
      }
    }
    return null;
  }

  private static String field(Element data, String name) {
    Element field = fieldElement(data, name);
    return field == null ? null : field.getText();
  }

  private static void setField(Element data, String name, String value) {
    Element field = fieldElement(data, name);
    if (field == null) {
      data.addContent(field = new Element("field").setAttribute("name", name));
    }
    field.setText(value);
  }

  private static String now() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
  }
}
