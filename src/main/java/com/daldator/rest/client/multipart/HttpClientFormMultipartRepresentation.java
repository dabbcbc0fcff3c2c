/*
 * Turns a list of key/value parameters into a multipart/form-data request body for Restlet,
 * handing the encoding to a Commons HttpClient MultipartRequestEntity. The constructor converts
 * each parameter into a file part or a string part and builds the entity once. Every accessor then
 * reads from that entity. Stream, text and channel access buffer the whole body in memory, while
 * the two write methods stream it straight to the destination.
 */
package com.daldator.rest.client.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.restlet.data.MediaType;
import org.restlet.resource.Representation;
import org.restlet.util.ByteUtils;

public class HttpClientFormMultipartRepresentation extends Representation {

    /**
     * Built once in the constructor and reused by every call, so each read or write encodes the
     * same parts again.
     */
    private MultipartRequestEntity wrappedEntity;

    /**
     * Values that are neither a File nor a String are not added to the body.
     */
    public HttpClientFormMultipartRepresentation(List<MultipartParameter> parameters) {
        super(MediaType.MULTIPART_FORM_DATA);

        List<Part> partList = new ArrayList<Part>();

        //Let's parse parameters
        for(MultipartParameter p : parameters) {
           String key = p.getKey();
           if(p.getValue() instanceof File) {
              File file = (File)p.getValue();
              //Guess content type
              String contentType = URLConnection.guessContentTypeFromName(file.getName());
              // A file name the JDK cannot map to a type yields null, so the generic binary type
              // is used instead.
              if(contentType == null) {
                 contentType = "application/octet-stream";
              }

              try {
                  FilePart part = new FilePart(key, file, contentType, null);
                  partList.add(part);
              } catch (FileNotFoundException e) {
                  throw new IllegalStateException("Impossible to create FilePart for file : " + file);
              }
           } else  if (p.getValue() instanceof String){
               StringPart stringPart = new StringPart(key, (String) p.getValue(), p.getCharset());
               partList.add(stringPart);
           }
        }
        Part[] parts = partList.toArray(new Part[0]);
        // The entity's content type carries the boundary it generated, so it replaces the bare
        // multipart type passed to the superclass.
        this.wrappedEntity = new MultipartRequestEntity (parts, new HttpMethodParams());

        //Set Media Type
        this.setMediaType(new MediaType(wrappedEntity.getContentType()));

    }


    @Override
    public long getSize() {
        // This is the length the entity reports for the fully encoded body.
        return this.wrappedEntity.getContentLength();
    }

    @Override
    public InputStream getStream() throws IOException {
        //I should not buffer the stream: use instead a pipe with a Thread for writing ?
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each call encodes the full body into a byte array, so memory use grows with the total
        // size of the files.
        this.wrappedEntity.writeRequest(outputStream);
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    @Override
    public String getText() throws IOException {
        // Decodes the buffered body using this representation's character set.
        return ByteUtils.toString(this.getStream(), getCharacterSet());
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        this.wrappedEntity.writeRequest(outputStream);
    }


    @Override
    public ReadableByteChannel getChannel() throws IOException {
        //I should not buffer the stream: use instead a pipe with a Thread for writing ?
        return Channels.newChannel(this.getStream());
    }

    @Override
    public void write(WritableByteChannel writableChannel) throws IOException {
        // Wraps the channel as a stream so the body is written without being buffered in memory.
        this.write(Channels.newOutputStream(writableChannel));
    }


}
