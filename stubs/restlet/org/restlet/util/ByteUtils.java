// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;

public final class ByteUtils {

  private ByteUtils() {
  }

  /**
   * Reads the whole stream; a null character set reads it as UTF-8.
   */
  public static String toString(InputStream stream, CharacterSet characterSet) throws IOException {
    try (InputStream in = stream) {
      return new String(in.readAllBytes(),
          characterSet == null ? StandardCharsets.UTF_8 : Charset.forName(characterSet.getName()));
    }
  }
}
