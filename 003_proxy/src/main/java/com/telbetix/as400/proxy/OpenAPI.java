/*
 * Serves the OpenAPI description as plain text by filling a FreeMarker template with the
 * application's base URL. The template is loaded once after construction, from this class's own
 * package. Each GET returns a streaming body, so the template is rendered only when the framework
 * writes the response.
 */
package com.telbetix.as400.proxy;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@ApplicationScoped
@Path("openapi.yaml")
@Produces({ "text/plain" })
public class OpenAPI {

	private Template template;

	@Inject
	private ServletContext servletContext;

	/**
	 * This method loads the freemarker template named openapi
	 */
	@PostConstruct
	public void init() {
		Configuration cnf = new Configuration(Configuration.VERSION_2_3_23);
		// An empty base path resolves template names relative to this class's package on the
		// classpath.
		cnf.setClassForTemplateLoading(this.getClass(), "");
		try {
			setTemplate(cnf.getTemplate("openapi.yaml"));
		} catch (IOException e) {
			// A missing or unreadable template fails bean initialization with an Error instead of
			// a checked exception.
			throw new Error(e);
		}
	}

	@GET
	public Response getOpenApiYAML() {

		Template tpl = getTemplate();
		StreamingOutput stream = new StreamingOutput() {
			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {

				// Without an explicit charset, this writer uses the platform default encoding.
				Writer writer = new BufferedWriter(new OutputStreamWriter(os));
				try {

					Map<String, Object> root = new HashMap<String, Object>();
					String basePath = OpenAPI.this.getServletContext().getContextPath();
					String apiContext = "";
					// Because apiContext is empty, the URL is just the context path, e.g.
					// "/proxy". A non-empty value such as "v1" would give "/proxy/v1".
					String apiURL = apiContext.isEmpty() ? basePath : String.join("/", basePath, apiContext);
					root.put("apiURL", apiURL);
					tpl.process(root, writer);
				} catch (TemplateException e) {
					// Template errors are wrapped in an Error because write may only throw
					// IOException or WebApplicationException.
					throw new Error(e);
				}
			}
		};
		return Response.ok(stream).build();

	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

}
