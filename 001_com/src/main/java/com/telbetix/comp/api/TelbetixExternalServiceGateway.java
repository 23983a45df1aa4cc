/*
 * Calls remote HTTP endpoints and turns their JSON replies into transformer data structures, and
 * also moves file streams to and from them. execFun posts a FUN as the form field "fun" and
 * getFunctions issues a GET; both use the shared JAX-RS client and reject any status other than
 * 200. The body is then read as text, bound to the DTO that matches the requested class, checked
 * against the DTO's type tag, and converted back to the domain object. getStream hands back the
 * raw response entity, while sendStream builds a multipart upload with a separate Apache
 * HttpClient created per call. Being @Dependent, each injection point gets its own gateway and
 * client, and that client is closed when the container destroys the bean.
 */
package com.telbetix.comp.api;

import com.telbetix.service.dto.TelbetixDataStructureDTO;
import com.telbetix.service.dto.converter.FBK2DTOConverter;
import com.telbetix.service.dto.converter.InputPanelResponse2DTOConverter;
import com.telbetix.service.dto.converter.TelbetixTable2DTOConverter;
import com.telbetix.service.dto.converter.TelbetixTreeNode2DTOConverter;
import com.telbetix.service.dto.fbk.FBKDTO;
import com.telbetix.service.dto.inp.InputPanelResponseDTO;
import com.telbetix.service.dto.table.TelbetixTableDTO;
import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;
import com.telbetix.telbetix.connector.fun.FUN;

import it.zenviro.transformer.TelbetixDataStructure;
import it.zenviro.transformer.fbk.FBKData;
import it.zenviro.transformer.table.TelbetixTable;
import it.zenviro.transformer.table.form.InputPanelResponse;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.io.InputStream;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the communication with an external Webup service.
 */
@Dependent
public class TelbetixExternalServiceGateway {

  private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixExternalServiceGateway.class);

  // one client for all the calls of this gateway, closed with it
  private final Client client = ClientBuilder.newClient();

  /**
   * The URL is called before the class is checked, so an unsupported class still sends the POST
   * and only then fails in extractDataStructureFromResponse.
   */
  public <T extends TelbetixDataStructure> T execFun(String url, FUN f, Class<T> clazz) {
    Response response = postFunToExternalService(url, f);
    return extractDataStructureFromResponse(response, clazz);
  }

  /**
   * Same path as execFun but with a plain GET and no payload; the URL is used exactly as given.
   */
  public <T extends TelbetixDataStructure> T getFunctions(String url, Class<T> clazz) {
    Response response = get(url);
    return extractDataStructureFromResponse(response, clazz);
  }
  
	/**
	 * Every Throwable is logged and rethrown as a RuntimeException that keeps only the message.
	 * This covers a non-200 status from get and a ClassCastException when the entity is not an
	 * InputStream.
	 */
	public InputStream getStream(String url) {
		InputStream is;
		try {
			LOGGER.info("Calling url: " + url+" to get file stream ");
			Response response = get(url);
			is =(InputStream) response.getEntity();
			return is;
		} catch (Throwable exc) {
			LOGGER.error("", exc);
			throw new RuntimeException("Error during get stream : " + exc.getMessage());
		}
	}

	public String sendStream(String url, InputStream inputStream, String parentPathS, String fileName) {
		LOGGER.info("Calling url: " + url+" to send stream "+fileName+" to "+parentPathS);
		
		// Try-with-resources closes this per-call client when the method returns, so the response
		// must be fully read before then, as EntityUtils.toString does.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // The three part names name, path and file are what the receiving upload endpoint
            // reads; parentPathS travels as the path part.
            builder.addPart("name", new StringBody(fileName, ContentType.TEXT_PLAIN));
            builder.addPart("path", new StringBody(parentPathS,ContentType.TEXT_PLAIN));
            builder.addPart("file", new InputStreamBody(inputStream, fileName));
            httpPost.setEntity(builder.build());
            CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is returned as text for any status code, because no status check is made on
            // this path.
            return EntityUtils.toString(entity);
		} catch (Throwable exc) {
			LOGGER.error("", exc);
			throw new RuntimeException("Error during send stream : " + exc.getMessage());
		}
	}
    
 
  
  @SuppressWarnings("unchecked")
  private <T extends TelbetixDataStructure> T extractDataStructureFromResponse(Response response,
      Class<T> clazz) {

    // Only four classes are accepted, and any other class throws before the body is read. A null
    // clazz fails every equals test and so also throws here.
    if (!TelbetixTable.class.equals(clazz) && !TelbetixTreeNode.class.equals(clazz)
        && !InputPanelResponse.class.equals(clazz) && !FBKData.class.equals(clazz)) {
      throw new RuntimeException("This datastructure isn't managed yet: " + clazz);
    }
   
    TelbetixDataStructureDTO telbetixDataStructureDTO = null;
    String errorMsg = "Error reading " + clazz;
    // Try-with-resources closes the Jsonb instance. A failure to read or bind the body is logged
    // and rethrown as "Error reading <class>: <message>".
    try (Jsonb jsonb = JsonbBuilder.create()) {
      // Reading the entity as a String consumes it, so the response cannot be read a second time.
      String entityString = response.readEntity(String.class);
      LOGGER.info("Entity string: " + entityString);
      if (TelbetixTable.class.equals(clazz)) {
        telbetixDataStructureDTO = jsonb.fromJson(entityString, TelbetixTableDTO.class);
      } else if (TelbetixTreeNode.class.equals(clazz)) {
        telbetixDataStructureDTO = jsonb.fromJson(entityString, TelbetixTreeNodeDTO.class);
      } else if (InputPanelResponse.class.equals(clazz)) {
        telbetixDataStructureDTO = jsonb.fromJson(entityString, InputPanelResponseDTO.class);
      } else if (FBKData.class.equals(clazz)) {
        telbetixDataStructureDTO = jsonb.fromJson(entityString, FBKDTO.class);
      }
    } catch (Throwable exc) {
      LOGGER.error("", exc);
      throw new RuntimeException(errorMsg + ": " + exc.getMessage());
    }
    // The DTO's type tag must equal the requested class's simple name. For example, asking for
    // TelbetixTable needs a body whose type is "TelbetixTable". A JSON body of null leaves the DTO
    // null and fails here too.
    if (telbetixDataStructureDTO == null
        || (clazz != null && !clazz.getSimpleName().equals(telbetixDataStructureDTO.getType()))) {
      throw new RuntimeException(errorMsg);
    }

    // The converter is picked by the DTO's runtime class, which follows from the branch taken
    // during binding; a new converter is built for each call.
    Object o = null;
    if (telbetixDataStructureDTO instanceof TelbetixTableDTO) {
      o = (new TelbetixTable2DTOConverter().convertBack((TelbetixTableDTO) telbetixDataStructureDTO));
    } else if (telbetixDataStructureDTO instanceof TelbetixTreeNodeDTO) {
      o = (new TelbetixTreeNode2DTOConverter().convertBack((TelbetixTreeNodeDTO) telbetixDataStructureDTO));
    } else if (telbetixDataStructureDTO instanceof InputPanelResponseDTO) {
      o = (new InputPanelResponse2DTOConverter()
          .convertBack((InputPanelResponseDTO) telbetixDataStructureDTO));
    } else if (telbetixDataStructureDTO instanceof FBKDTO) {
      o = (new FBK2DTOConverter().convertBack((FBKDTO) telbetixDataStructureDTO));
    }
    return (T) o;
  }

  /**
   * Sends the FUN's toString as a URL-encoded form field. A non-200 reply is turned into an
   * exception whose message carries the status, URL, FUN text and response body.
   */
  private Response postFunToExternalService(String url, FUN f) {
    Client client = getClient();
    WebTarget myResource = client.target(url);
    Invocation.Builder request = myResource.request();
    Form form = new Form().param("fun", f.toString());
    Response response = request.post(Entity.form(form));
    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
      throw new RuntimeException("Error " + response.getStatus() + " invoking remote service " + url
          + " for fun " + f.toString() + ": " + response.readEntity(String.class));
    }
    return response;
  }

  /**
   * On a non-200 status only the URL goes into the exception and the body is left unread.
   */
  private Response get(String url) {
    Client client = getClient();
    WebTarget myResource = client.target(url);
    Invocation.Builder request = myResource.request();
    Response response = request.get();
    if (response.getStatus() != Response.Status.OK.getStatusCode()) {
      throw new RuntimeException("Error getting url: " + url);
    }
    return response;
  }

  private Client getClient() {
    return client;
  }

  /**
   * Called by the container when the bean is destroyed; after this the JAX-RS paths of this
   * instance can no longer send requests.
   */
  @PreDestroy
  void closeClient() {
    client.close();
  }

}
