/*
 * Wraps a Restlet Response from a query and exposes its status, headers, redirect reference and
 * body text. Headers are taken from the response attributes on first use and cached. The body text
 * is read once under a lock and cached, and toString returns it.
 */
package com.daldator.rest.client;

import java.io.IOException;

import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class JcmsResource {

   private Response response;
   private Form     responseHeaders;

   /**
    * Protected, so only code in this package or a subclass can wrap a Response.
    */
   protected JcmsResource(Response response) {
      this.response = response;
   }
   
   public Status getStatus() {
     return response.getStatus();
   }

   public Form getResponseHeader() {
      // The lookup runs whenever the cache is null, so if the header attribute is missing it is
      // looked up on every call and null is returned.
      if (this.responseHeaders == null) {
         this.responseHeaders = (Form) this.response.getAttributes().get(
                  JcmsRestConstants.HTTP_HEADERS);
      }
      return this.responseHeaders;
   }

   public String getContentLanguage() {
      return getResponseHeader().getFirstValue("Content-Language");
   }

   public Reference getRedirectRef() {
      return this.response.getRedirectRef();
   }
   
   private       String  entityTextContent  = null;
   private       boolean isEntityTextGet    = false;
   
   public String getEntityText(){
     try {
       synchronized (this) {
         // The flag is set only after a successful read or a null entity; an IOException skips it,
         // so this call returns null and a later call tries again.
         if (!isEntityTextGet) {
           if (response.getEntity() != null) {
             entityTextContent = response.getEntity().getText();
           }
           isEntityTextGet = true;
         }
       }
       return entityTextContent;
     } catch (IOException e) {
       return null;
     }
   }
   
   @Override
   public String toString(){
     return getEntityText();
   }
   
   public Response getResponse(){
     return this.response;
   }
   

}
