/*
 * Serves static files from /WEB-INF/swagger by a single path segment. It answers 404 for names
 * that fail the check and for resources that do not exist.
 */
package com.telbetix.as400.proxy;

import java.io.InputStream;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/swagger")
public class Swagger {

	@Inject
	private ServletContext servletContext;

	@GET
	@Path("/{path}")
	public Response staticResources(@PathParam("path") String path) {

		if (!isResourceName(path)) {
			return Response.status(404).build();
		}
		InputStream resource = servletContext.getResourceAsStream(String.format("/WEB-INF/swagger/%s", path));
		return Objects.isNull(resource) ? Response.status(404).build()
				: Response.ok().entity(resource).build();
	}

	private static boolean isResourceName(String path) {
		// Rejects null, empty, "." and ".." names, and any name containing a slash, backslash or
		// NUL character, so a name such as "../web.xml" is refused.
		return path != null && !path.isEmpty() && !path.equals(".") && !path.equals("..")
				&& path.indexOf('/') < 0 && path.indexOf('\\') < 0 && path.indexOf('\0') < 0;
	}
}
