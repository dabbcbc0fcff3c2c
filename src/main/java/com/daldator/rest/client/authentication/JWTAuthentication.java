package com.daldator.rest.client.authentication;

import com.daldator.rest.client.Authentication;
import com.daldator.rest.client.ClientSession;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * JSON Web Token Authentication header computation.
 * 
 */
public class JWTAuthentication implements Authentication {

  private static Logger logger = Logger.getLogger(JWTAuthentication.class);

  /**
   * Stays null if the key file cannot be read. In that case each request fails in computeJwtToken
   * unless a ready token is set.
   */
  private PrivateKey     key;

  private String                channelName;
  private String                login;
  /**
   * Both values are in minutes. With the defaults, nbf is now minus 2 and exp is now plus 10,
   * giving a 12-minute window.
   */
  private int acceptableDrift = 2;
  private int duration = 10;
  private JwtClaims claims;
  private String token;
  private String ipMask;
  private boolean useSpecificJplatformClaims = true;

  /**
   * @param keyFile
   *          path to the private key file on the server
   * @param keyPassword
   *          private key password
   * @param channelName
   *          name of the calling channel
   * @param login
   *          login in the calling channel
   */
  public JWTAuthentication(String keyFile, String keyPassword, String channelName, String login) {
    this.channelName = channelName;
    this.login = login;

    try {
    this.key = readKey(keyFile, keyPassword);
    } catch (IOException | OperatorCreationException | PKCSException e) {
      logger.warn("Cannot add JWT authorization token, the private key cannot be read.", e); // NOSONAR
    }
  }
  
  /**
   * @param key
   *          the private key
   * @param claims
   *          the claims definition used for the token
   */
  public JWTAuthentication(PrivateKey key, JwtClaims claims) {
    this.key = key;
    this.claims = claims;
  }
  
  /**
   * @param keyFile
   *          path to the private key file on the server
   * @param keyPassword
   *          private key password
   * @param claims
   *          the claims definition used for the token
   */
  public JWTAuthentication(String keyFile, String keyPassword, JwtClaims claims) {
    try {
      this.key = readKey(keyFile, keyPassword);
    } catch (IOException | OperatorCreationException | PKCSException e) {
      logger.warn("Cannot add JWT authorization token, the private key cannot be read.", e); // NOSONAR
    }
    this.claims = claims;
  }

  /**
   * @param key
   *          the private key
   * @param channelName
   *          name of the calling channel
   * @param login
   *          login in the calling channel
   */
  public JWTAuthentication(PrivateKey key, String channelName, String login) {
    this.key = key;
    this.channelName = channelName;
    this.login = login;
  }

  /**
   * @param token
   *          A JWT token already set.
   */
  public JWTAuthentication(String token) {
    this.token = token;
  }

  @Override
  public void addAuthentication(Request request) {
    // Build the connection auth token
    String signature = getToken();
    // A preset token takes precedence and is sent unchanged on every request. A token is signed
    // per request only when none is set.
    if (Util.isEmpty(signature)) {
      signature = computeJwtToken(request);
    }

    // Set the token as bearer authorization
    request.setChallengeResponse(new ChallengeResponse(new ChallengeScheme("JWT", "Bearer"), signature));
  }

  private String computeJwtToken(Request request) {
    // Thrown at request time, not at construction, because the file-based constructors only log a
    // key read failure.
    if (key == null) {
      throw new IllegalStateException("The private key must be provided if token constructon is not used");
    }

    // Caller-supplied claims are signed exactly as given on each call. Their exp, iat and jti are
    // therefore never refreshed.
    JwtClaims useClaims =  getClaims();
    if(useClaims == null) {
      useClaims= new JwtClaims();
      
      useClaims.setIssuer(channelName);
      useClaims.setExpirationTimeMinutesInTheFuture(duration);
      // Generated claims get a new jti and iat on every request, so two requests never share a
      // token.
      useClaims.setGeneratedJwtId();
      useClaims.setIssuedAtToNow();
      useClaims.setNotBeforeMinutesInThePast(acceptableDrift);
      useClaims.setSubject(login);
      
      if (useSpecificJplatformClaims) {
        String resourceUrl = request.getResourceRef().toString();
        if (Util.notEmpty(resourceUrl)) {
          useClaims.setStringClaim("url", resourceUrl);
          useClaims.setStringClaim("prefixLength", Integer.toString(resourceUrl.length()));
          useClaims.setStringClaim("methods", request.getMethod().getName());
        }
        if (Util.notEmpty(this.ipMask)) {
          useClaims.setStringClaim("ipMask", this.ipMask);
        }
      }
      
    }
    
    // Sign the generated token with the private key
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(useClaims.toJson());
    jws.setKey(key);
    // RS256 needs an RSA private key. Any other key type fails when the token is serialized.
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);

    try {
      // A signing failure is rethrown unchecked, so addAuthentication propagates it to the caller.
      return jws.getCompactSerialization();
    } catch (JoseException e) {
      throw new IllegalStateException("The JWT token cannot be genereated", e);
    }
  }

  private static PrivateKey readKey(String keyFile, String keyPassword) throws IOException,  PKCSException, OperatorCreationException {
    // Registers BouncyCastle on every call. Security.addProvider leaves an already installed
    // provider in place.
    Security.addProvider(new BouncyCastleProvider());
    
    FileReader fileReader = new FileReader(new File(keyFile));
    PEMParser pemParser = new PEMParser(fileReader);
    
    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

    PrivateKeyInfo privateKeyInfo;
    try {
      Object object = pemParser.readObject();
      // The password is used only for encrypted PEM or PKCS#8 content, and then it must be non-null.
      if (object instanceof PEMEncryptedKeyPair) {
          // Encrypted key - we will use provided password
          PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(keyPassword.toCharArray());
          privateKeyInfo = ((PEMEncryptedKeyPair) object).decryptKeyPair(decProv).getPrivateKeyInfo();
      } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
          // Encrypted key - we will use provided password
          InputDecryptorProvider decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(keyPassword.toCharArray());
          privateKeyInfo = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(decProv);
      } else if (object instanceof PrivateKeyInfo) {
          // Unencrypted PKCS#8 key - no password needed
          privateKeyInfo = (PrivateKeyInfo) object;
      } else {
          // Unencrypted key - no password needed
          privateKeyInfo = ((PEMKeyPair) object).getPrivateKeyInfo();
      }
    } finally {
      // Closing the parser also closes the underlying FileReader.
      pemParser.close();
    }

    return converter.getPrivateKey(privateKeyInfo);
  }

  @Override
  public Response updateAuthenticationResult(ClientSession session, Request request, Response response) {
    // Do nothing
    return response;
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  public PrivateKey getKey() {
    return key;
  }

  public void setKey(PrivateKey key) {
    this.key = key;
  }

  public String getChannelName() {
    return channelName;
  }

  public void setChannelName(String channelName) {
    this.channelName = channelName;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public int getAcceptableDrift() {
    return acceptableDrift;
  }

  public void setAcceptableDrift(int acceptableDrift) {
    this.acceptableDrift = acceptableDrift;
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public JwtClaims getClaims() {
    return claims;
  }

  /**
   * @param claims
   *          the claims for the token. If set, they are signed as is and no claim is added.
   */
  public void setClaims(JwtClaims claims) {
    this.claims = claims;
  }

  public String getToken() {
    return token;
  }

  /**
   * @param token
   *          the JWT token already computed. If set, all others parameter are disregarded.
   */
  public void setToken(String token) {
    this.token = token;
  }

  public String getIpMask() {
    return ipMask;
  }

  public void setIpMask(String ipMask) {
    this.ipMask = ipMask;
  }

  public boolean isUseSpecificJplatformClaims() {
    return useSpecificJplatformClaims;
  }

  public void setUseSpecificJplatformClaims(boolean useSpecificJplatformClaims) {
    this.useSpecificJplatformClaims = useSpecificJplatformClaims;
  }
}
