/*
 * Exposes a POST endpoint that stores the client's CCSID in the injected session and then hands
 * the password change to the handler, returning the handler's response as is.
 */
package com.telbetix.as400.proxy;

import com.telbetix.as400.proxy.model.TelbetixSession;
import com.telbetix.as400.proxy.telbetix.connector.as400.operations.ChangePasswordHandler;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("ChangePasswordService")
@Produces("application/xml")
@ApplicationScoped
public class ChangePasswordService {

	@Inject
	private ChangePasswordHandler changePasswordHandler;
	@Inject
	private TelbetixSession telbetixSession;

	@POST
	public Response changePassword(@FormParam("usr") String user, @FormParam("oldPwd") String oldPassword,
			@FormParam("newPwd") String newPassword, @FormParam("ccsid") @DefaultValue("1144") int CCSID) {
		// The CCSID defaults to 1144 when the form omits it, and it is set before the handler
		// runs.
		telbetixSession.setCCSID(CCSID);
		return changePasswordHandler.changePassword(user, oldPassword, newPassword);
	}
}
