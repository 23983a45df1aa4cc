/*
 * Ends a session on DELETE. The secured endpoint reads the session id and CCSID from the injected
 * session, asks the environment handler to disconnect, then returns a fixed XML OK result.
 */
package com.telbetix.as400.proxy;

import com.telbetix.as400.proxy.model.TelbetixSession;
import com.telbetix.as400.proxy.telbetix.connector.as400.operations.FunHandler;
import com.telbetix.as400.proxy.token.Secured;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Secured
@Path("DisconnectService")
@Produces("application/xml")
@ApplicationScoped
public class LogoutService {

	@Inject
	private FunHandler funHandler;

	@Inject
	private TelbetixSession telbetixSession;

	@DELETE
	public Response logout() {
		String sessionId = getTelbetixSession().getSessionId();
		Integer CCSID = getTelbetixSession().getCCSID();
		getFunHandler().disconnect(sessionId, CCSID);
		// This OK result is sent whenever disconnect returns normally. It carries no status from
		// that call.
		return Response.ok("<Esito Stato=\"OK\"/>").build();
	}

	TelbetixSession getTelbetixSession() {
		return telbetixSession;
	}

	void setTelbetixSession(TelbetixSession telbetixSession) {
		this.telbetixSession = telbetixSession;
	}

	FunHandler getFunHandler() {
		return funHandler;
	}

	void setFunHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}

}
