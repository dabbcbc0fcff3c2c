/*
 * Checks each authentication scheme both end to end against CmsServer and on bare Restlet requests
 * that are never sent. One RSA pair is generated per class, and its public half reaches the server
 * through jwtKey, so tokens signed with the private half are accepted. whoAmI runs a scheme on a
 * fresh session without credentials and returns the login the server attributes to it. refusal
 * turns a RestException into its status code. token and request inspect what addAuthentication
 * puts on a request.
 */
package com.daldator.rest.client;

import static org.junit.Assert.*;

import com.daldator.rest.client.authentication.AuthKeyAuthentication;
import com.daldator.rest.client.authentication.BasicAuthentication;
import com.daldator.rest.client.authentication.JWTAuthentication;

import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Cookie;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;

/**
 * Basic, authKey and JWT authentication against the server stand-in.
 */
public class AuthenticationTest extends StandInCase {

  private static KeyPair keys;

  @BeforeClass
  public static void generateKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
  }

  @Override
  protected PublicKey jwtKey() {
    return keys.getPublic();
  }

  /** The login that WhoAmI answers with this authentication set on a new session. */
  private String whoAmI(Authentication authentication) throws Exception {
    ClientSession anonymous = session(null, null);
    anonymous.setAuthentication(authentication);
    return MemberElement.getFirstMemberElement(new JcmsApp(anonymous).whoAmI(), anonymous).getLogin();
  }

  /**
   * Returns 0 when the query succeeds, so an assertion on 401 fails on an accepted request as well
   * as on a different refusal.
   */
  private static int refusal(RestQuery query) throws Exception {
    try {
      query.get();
      return 0;
    } catch (RestException e) {
      return e.getResponse().getStatus().getCode();
    }
  }

  private static Request request(String url) {
    return new Request(Method.GET, new Reference(url));
  }

  /** The token that an authentication puts on a request. */
  private static String token(Authentication authentication) {
    Request request = request("http://localhost/rest/WhoAmI");
    authentication.addAuthentication(request);
    // The challenge response prints as the Bearer scheme followed by the token, so removing that
    // prefix leaves the raw JWT.
    return request.getChallengeResponse().toString().substring("Bearer ".length());
  }

  /** Writes a PEM file, encrypted when an encryptor is given. */
  private static String pem(Object key, PEMEncryptor encryptor) throws Exception {
    // The file is removed when the JVM exits; its path is what the PEM-reading JWTAuthentication
    // constructors take.
    File file = File.createTempFile("key", ".pem");
    file.deleteOnExit();
    try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
      writer.writeObject(key, encryptor);
    }
    return file.getPath();
  }

  @Test
  public void basicAuthenticationThenTheSessionAlone() throws Exception {
    assertEquals("jdoe", MemberElement.getFirstMemberElement(app.whoAmI(), session).getLogin());
    JcmsResource again = app.whoAmI();
    assertEquals("jdoe", ClientUtil.getString(again, "/data/field[@name='login']"));
    // no credentials were sent: the server started no new session
    assertTrue(again.getResponse().getCookieSettings().isEmpty());

    // a wrong password is refused and ends the server's session, whose id the session-wide
    // authentication forgets on its next 401, then sends its credentials again
    RestQuery wrong = session.createQuery("rest/WhoAmI").setAuthentication(new BasicAuthentication("jdoe", "bad"));
    assertEquals(401, refusal(wrong));
    // This plain query still carries the dead session id and gets 401; only the following call
    // logs in again.
    assertEquals(401, refusal(session.createQuery("rest/WhoAmI")));
    JcmsResource relogged = app.whoAmI();
    // A new Set-Cookie shows that credentials were sent again and a new server session began.
    assertFalse(relogged.getResponse().getCookieSettings().isEmpty());
    assertEquals("jdoe", ClientUtil.getString(relogged, "/data/field[@name='login']"));
  }

  @Test
  public void basicCredentialsOnTheRequest() {
    BasicAuthentication basic = new BasicAuthentication("a", "b");
    Request request = request("http://localhost/x");
    basic.addAuthentication(request);
    // Only the request object is checked: the Basic scheme followed by the encoded credentials of
    // login a and password b.
    assertEquals("Basic YTpi", request.getChallengeResponse().toString());
  }

  @Test
  public void authKeyInItsThreeForms() throws Exception {
    String whoAmIUrl = server.getBaseUrl() + "rest/WhoAmI";
    // The URL and key form applies to that exact URL. The form with true treats the URL as a
    // prefix covering all of rest/. The one-argument form takes the key from the URL's authKey
    // parameter.
    assertEquals("jdoe", whoAmI(new AuthKeyAuthentication(whoAmIUrl, "jdoe-key")));
    assertEquals("admin", whoAmI(new AuthKeyAuthentication(server.getBaseUrl() + "rest/", "admin-key", true)));
    assertEquals("jdoe", whoAmI(new AuthKeyAuthentication(whoAmIUrl + "?authKey=jdoe-key")));
    // A URL without an authKey parameter yields an instance that is marked deprecated.
    assertTrue(new AuthKeyAuthentication(whoAmIUrl).isDeprecated());

    // A null key is also deprecated, the server refuses the query with 401, and
    // removeAuthentication then yields null, not noKey.
    AuthKeyAuthentication noKey = new AuthKeyAuthentication(whoAmIUrl, null);
    assertTrue(noKey.isDeprecated());
    ClientSession anonymous = session(null, null);
    anonymous.setAuthentication(noKey);
    assertEquals(401, refusal(anonymous.createQuery("rest/WhoAmI")));
    assertNull(anonymous.removeAuthentication());
  }

  @Test
  public void authKeyPrefixMatchingStripsTheSessionId() {
    // In prefix mode, a matching request gets authKey appended to its query and loses its
    // JSESSIONID cookie while other cookies stay, and a URL outside the prefix is left alone.
    AuthKeyAuthentication prefix = new AuthKeyAuthentication("http://h/rest/", "K", true);
    Request inside = request("http://h/rest/data/a?x=1");
    inside.getCookies().add(new Cookie("JSESSIONID", "s1"));
    inside.getCookies().add(new Cookie("other", "o"));
    prefix.addAuthentication(inside);
    assertEquals("http://h/rest/data/a?x=1&authKey=K", inside.getResourceRef().toString());
    assertEquals("[other=o]", inside.getCookies().toString());
    Request outside = request("http://h/other");
    prefix.addAuthentication(outside);
    assertEquals("http://h/other", outside.getResourceRef().toString());

    // The exact form matches the URL together with its query, so the same path with another query
    // gets no key.
    AuthKeyAuthentication exact = new AuthKeyAuthentication("http://h/rest/WhoAmI?authKey=K");
    Request other = request("http://h/rest/WhoAmI?x=1");
    exact.addAuthentication(other);
    assertEquals("http://h/rest/WhoAmI?x=1", other.getResourceRef().toString());
  }

  @Test
  public void jwtFromKeysClaimsAndTokens() throws Exception {
    // The signing key comes in several forms: a traditional PEM, an unencrypted PKCS#8 PEM, an
    // AES-encrypted traditional PEM with its password, an encrypted PKCS#8 PEM with explicit
    // claims, a PrivateKey object, and finally a ready-made token.
    assertEquals("jdoe", whoAmI(new JWTAuthentication(pem(keys.getPrivate(), null), null, "channel", "jdoe")));
    assertEquals("jdoe", whoAmI(new JWTAuthentication(pem(new JcaPKCS8Generator(keys.getPrivate(), null), null), null, "channel", "jdoe")));
    String encrypted = pem(keys.getPrivate(), new JcePEMEncryptorBuilder("AES-128-CBC").build("secret".toCharArray()));
    assertEquals("admin", whoAmI(new JWTAuthentication(encrypted, "secret", "channel", "admin")));
    String pkcs8 = pem(new JcaPKCS8Generator(keys.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(
        PKCS8Generator.AES_256_CBC).setPassword("secret".toCharArray()).build()), null);
    JwtClaims claims = new JwtClaims();
    claims.setSubject("jdoe");
    claims.setExpirationTimeMinutesInTheFuture(5);
    assertEquals("jdoe", whoAmI(new JWTAuthentication(pkcs8, "secret", claims)));
    assertEquals("jdoe", whoAmI(new JWTAuthentication(keys.getPrivate(), claims)));
    // token signs without sending, and the one-argument constructor then sends that string
    // unchanged.
    assertEquals("jdoe", whoAmI(new JWTAuthentication(token(new JWTAuthentication(keys.getPrivate(), claims)))));

    // A token signed by a key the server does not hold fails verification and gets 401.
    PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
    ClientSession forged = session(null, null);
    forged.setAuthentication(new JWTAuthentication(otherKey, "channel", "jdoe"));
    assertEquals(401, refusal(forged.createQuery("rest/WhoAmI")));
    try {
      // A null private key ends in IllegalStateException rather than a refused request.
      whoAmI(new JWTAuthentication((PrivateKey)null, "channel", "jdoe"));
      fail();
    } catch (IllegalStateException expected) {
    }
  }

  @Test
  public void jwtGeneratedClaims() throws Exception {
    JWTAuthentication jwt = new JWTAuthentication(keys.getPrivate(), "channel", "jdoe");
    jwt.setAcceptableDrift(5);
    jwt.setDuration(30);
    jwt.setIpMask("10.0.0.0/8");
    Request request = new Request(Method.POST, new Reference("http://h/rest/data/a_1"));
    jwt.addAuthentication(request);
    String token = request.getChallengeResponse().toString().substring("Bearer ".length());
    JwtClaims claims = new JwtConsumerBuilder().setVerificationKey(keys.getPublic()).build().processToClaims(token);
    assertEquals("channel", claims.getIssuer());
    assertEquals("jdoe", claims.getSubject());
    assertEquals("http://h/rest/data/a_1", claims.getStringClaimValue("url"));
    // prefixLength 22 is the full length of the request URL: 7 for the scheme and slashes, 1 for
    // the host and 14 for the path, so the token covers exactly that URL.
    assertEquals("22", claims.getStringClaimValue("prefixLength"));
    // methods holds the method of the request that was authenticated, here POST.
    assertEquals("POST", claims.getStringClaimValue("methods"));
    assertEquals("10.0.0.0/8", claims.getStringClaimValue("ipMask"));
    // With a duration of 30 and a drift of 5, the span from nbf to exp is 35 minutes and from iat
    // to exp is 30, so the drift only moves nbf back 5 minutes before iat.
    assertEquals(35 * 60, claims.getExpirationTime().getValue() - claims.getNotBefore().getValue());
    assertEquals(30 * 60, claims.getExpirationTime().getValue() - claims.getIssuedAt().getValue());
    // Each addAuthentication call builds a new token, so two calls on one instance never give the
    // same string.
    assertNotEquals(token(jwt), token(jwt));
  }
}
