package com.daldator.rest.client;

import com.daldator.rest.client.multipart.HttpClientFormMultipartRepresentation;
import com.daldator.rest.client.multipart.MultipartParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * The RestQuery class is used to gather all the parameters needed to perform a REST operation with a ClientSession.
 * Once the needed parameters are set, you can execute the query just by calling the get method (to get the object), the post
 * method (to create new object), the put method (to modify an existing object) or the delete method (to remove an object). 
 */
public class RestQuery {

  private ClientSession session;
  
  private String resourcePath = null;
  private Reference reference = null;
  
  private Authentication authentication;
  private Form form;
  private Map<String, File> formMultipartFiles;
  private Representation entity;
  private boolean noRedirectExpected = false;
  
  
  /**
   * The path is resolved against the session only on the first request, then reused.
   */
  public RestQuery(ClientSession session, String resourcePath) {
    this.session = session;
    this.resourcePath = resourcePath;
  }
  
  
  public RestQuery(ClientSession session, Reference reference) {
    this.session = session;
    // Copied, so the query merging done by get() never changes the caller's Reference.
    this.reference = new Reference(reference);
  }

  
  /**
   * Add a singular parameter to the query.
   * @param name	param name
   * @param data	param value 
   * @return this rest query
   */
  public RestQuery setParam(String name, String data) {
    // Form keeps duplicates, so repeated calls with the same name all get sent. addRelateds relies
    // on this for "related".
    if (this.form == null) {
      this.form = new Form();
    }
    this.form.add(name, data);
    return this;
  }
  
  
  /**
   * Set the form associated to this query.
   * If the query already has a form assigned, all the form values are merged.
   * 
   * @param form the form to add
   * @return this rest query
   * 
   * @see #setParam(String, String)
   */
  public RestQuery setForm(Form form) {
    if (this.form == null) {
      // The given Form is adopted as is, not copied: later setParam or setForm calls also add to
      // the caller's object.
      this.form = form;
    }
    else if (form != null) {
      this.form.addAll(form);
    }
    return this;
  }
  
  
  /**
   * Assign the specified authentication to this query. The user credential will
   * be encoded the request headers.
   * @param auth authentication info
   * @return this rest query
   */
  public RestQuery setAuthentication(Authentication auth) {
    this.authentication = auth;
    return this;
  }
  
  /**
   * Set the entity sent as the body of a POST, PUT or DELETE, in place of the form and files.
   * @param entity the body
   * @return this rest query
   */
  public RestQuery setEntity(Representation entity) {
    this.entity = entity;
    return this;
  }
  
  /**
   * Set a file to be sent as multipart
   * @param fileParam the file parameter
   * @param file the file
   */
  public synchronized RestQuery addFormMultipartFile(String fileParam, File file) {
    // The map is created even when the file is then skipped. Any call therefore switches post()
    // and put() to a multipart body.
    if (this.formMultipartFiles == null) {
      this.formMultipartFiles = new LinkedHashMap<>();
    }
    // A null or nonexistent file is ignored silently. Reusing a parameter name replaces the
    // earlier file.
    if (file != null && file.exists()) {
      this.formMultipartFiles.put(fileParam, file);
    }
    return this;
  }
  
  /**
   * Execute a GET request
   * @return the resource read from the server
   * @throws RestException if the server did not answer with a success status
   * 
   * @see RestQuery#setForm(Form)
   * @see RestQuery#setAuthentication(Authentication)
   * 
   */
  public JcmsResource get() throws RestException {
    // Once resolved, the reference is kept; each call merges the form into a copy of it.
    reference = reference != null ? reference : session.getReference(resourcePath);
    Request request = getRequest(Method.GET);
    
    // GET never carries a body; any entity is rejected before sending.
    if (entity != null) {
      throw new RuntimeException("No entity body for a GET !");
    }
    if (form != null) {
      Reference queryRef = new Reference(reference);
      request.setResourceRef(queryRef);
      // try to merge the possible previous query String and the new one.
      if (queryRef.getQueryAsForm() != null) {
        Form previousForm = queryRef.getQueryAsForm();
        previousForm.addAll(form);
        queryRef.setQuery(RestletUtil.getFormAsQueryString(previousForm));
      }
      else {
        queryRef.setQuery(RestletUtil.getFormAsQueryString(form));
      }
    }
    
    Response response = session.sendRequest(request, authentication);
    // Only success statuses produce a resource; any other status is thrown with the response
    // attached.
    if (response.getStatus().isSuccess()) {
      return new JcmsResource(response);
    }
    else {
      throw new RestException(response);
    }
  }
  
  /**
   * Execute a POST request
   * @return the response from the server
   */
  public Response post() {
    reference = reference != null ? reference : session.getReference(resourcePath);
    Request request = getRequest(Method.POST);
    
    // Body precedence: explicit entity, then multipart, then plain form. With none of them the
    // request is refused before sending.
    if (entity != null) {
      request.setEntity(entity);
    } else if (formMultipartFiles != null) {
      List<MultipartParameter> parameterList = new ArrayList<>();
      // Files go first, in insertion order, followed by the form parameters as plain multipart
      // fields.
      for (Map.Entry<String, File> entry : formMultipartFiles.entrySet()) {
        parameterList.add(new MultipartParameter(entry.getKey(), entry.getValue()));
      }

      if (form != null) {
        for (Parameter parameter : form) {
          parameterList.add(new MultipartParameter(parameter.getName(), parameter.getValue()));
        }
      }

      request.setEntity(new HttpClientFormMultipartRepresentation(parameterList));
    } else if (form != null) {
      request.setEntity(form.getWebRepresentation());
    } else {
      throw new RuntimeException("No entity body for a POST !");
    }

    return session.sendRequest(request, authentication);
  }
  
  /**
   * Execute a PUT request
   * @return the response from the server
   */
  public Response put() {
    reference = reference != null ? reference : session.getReference(resourcePath);
    Request request = getRequest(Method.PUT);
    
    if (entity != null) {
      request.setEntity(entity);
    } else if (formMultipartFiles != null) {
      List<MultipartParameter> parameterList = new ArrayList<>();
      for (Map.Entry<String, File> entry : formMultipartFiles.entrySet()) {
        parameterList.add(new MultipartParameter(entry.getKey(), entry.getValue()));
      }

      if (form != null) {
        for (Parameter parameter : form) {
          parameterList.add(new MultipartParameter(parameter.getName(), parameter.getValue()));
        }
      }

      request.setEntity(new HttpClientFormMultipartRepresentation(parameterList));
    } else if (form != null) {
      request.setEntity(form.getWebRepresentation());
    } else {
      throw new RuntimeException("No entity body for a POST !");
    }

    return session.sendRequest(request, authentication);
  }

  /**
   * Execute a DELETE request
   * @return the response from the server
   */
  public Response delete() {
    reference = reference != null ? reference : session.getReference(resourcePath);
    Request request = getRequest(Method.DELETE);
    
    // Unlike POST and PUT, a DELETE without a body is allowed.
    if (entity != null) {
      request.setEntity(entity);
    } else if (form != null) {
    	request.setEntity(form.getWebRepresentation());
    }
    return session.sendRequest(request, authentication);
  }
  
  /**
	 * Add a JSON Relateds to the query.
	 * 
	 * @see Relateds
	 * @param relateds the JSON Relateds
	 */
  public RestQuery addRelateds(Relateds relateds) {
  	if (relateds != null) {
	  	for (String related : relateds) {
	  		this.setParam("related", related);
	  	}
  	}
  	return this;
  }
  
  private Request getRequest(Method method) {
    Request request = session.getRequest(reference, method);
    // CSRF protection header expected by JCMS
    ClientUtil.addHttpHeader(request, JcmsRestConstants.CSRF_HEADER_NAME, "Daldator-JCMS-OpenAPI-Client-Java");
    return request;
  }
}
