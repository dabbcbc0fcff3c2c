// Stands in for Restlet 1.1, which no reachable registry serves: own code, only the members that this project calls.
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.util.ByteUtils;

/**
 * An entity held in memory. A subclass that makes its content otherwise overrides getStream and
 * getSize; the other reads go through getStream.
 */
public class Representation {

  private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^;\"]+)");

  private MediaType    mediaType;
  private final byte[] content;

  public Representation(MediaType mediaType) {
    this(mediaType, new byte[0]);
  }

  public Representation(MediaType mediaType, byte[] content) {
    this.mediaType = mediaType;
    this.content = content;
  }

  public long getSize() {
    return content.length;
  }

  public InputStream getStream() throws IOException {
    return new ByteArrayInputStream(content);
  }

  public String getText() throws IOException {
    return ByteUtils.toString(getStream(), getCharacterSet());
  }

  public void write(OutputStream outputStream) throws IOException {
    try (InputStream in = getStream()) {
      in.transferTo(outputStream);
    }
  }

  public ReadableByteChannel getChannel() throws IOException {
    return Channels.newChannel(getStream());
  }

  public void write(WritableByteChannel writableChannel) throws IOException {
    write(Channels.newOutputStream(writableChannel));
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public void setMediaType(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * @return the charset parameter of the media type, or null
   */
  public CharacterSet getCharacterSet() {
    Matcher matcher = CHARSET.matcher(String.valueOf(mediaType == null ? null : mediaType.getName()));
    return matcher.find() ? new CharacterSet(matcher.group(1).trim()) : null;
  }
}
