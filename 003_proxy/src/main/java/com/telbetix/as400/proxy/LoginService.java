/*
 * Handles login over a form POST. It stores the client CCSID in the session, authenticates through
 * the login handler, and answers with an XML body that the environment handler produces. The
 * response carries a bearer access token signed with the session id and CCSID, and a refresh token
 * signed with the session id alone. The body is written only when the framework calls the
 * streaming output after login() returns, so the environment switch runs at that point and not
 * during the login call.
 */
package com.telbetix.as400.proxy;

import com.telbetix.as400.connector.conf.LoginResponse;
import com.telbetix.as400.proxy.model.TelbetixSession;
import com.telbetix.as400.proxy.telbetix.connector.as400.operations.FunHandler;
import com.telbetix.as400.proxy.telbetix.connector.as400.operations.LoginHandler;
import com.telbetix.as400.proxy.token.TokenManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Path("AuthenticateService")
@Produces("application/xml")
@ApplicationScoped
public class LoginService {

	@Inject
	private LoginHandler loginHandler;

	@Inject
	private FunHandler funHandler;
	
	@Inject
	private TelbetixSession telbetixSession;

	@Inject
	private TokenManager tokenManager;

	@Context
	private HttpServletResponse httpResponse;

	@POST
	public Response login(@FormParam("usr") String user, @FormParam("pwd") String password, @FormParam("env") String environment,
							@FormParam("ccsid") @DefaultValue("1144") int ccsid, @FormParam("appusr") String applicationUser) {

		// Add HTTP Header X-Telbetix-Protocol with value Major version (v2)
		httpResponse.addHeader("X-Telbetix-Protocol", "v2");

		// Save client ccsid in session
		getTelbetixSession().setCCSID(ccsid);

		// The CCSID goes to the login handler directly as well as through the session.
		LoginResponse loginResponse = getLoginHandler().login(user, password, environment, ccsid, applicationUser);
		// Both tokens come from the same session id. The refresh token passes null for the CCSID,
		// so only the access token is bound to the client's code page. The refresh endpoint later
		// signs new access tokens with the CCSID of each refresh request.
		return Response.ok(getStreamingOutput(loginResponse, ccsid))
				.header("Authorization", "Bearer "
						+ getTokenManager().sign(loginResponse.getSessionId(), ccsid, "access_token"))
				.header("refresh_token",
						getTokenManager().sign(loginResponse.getSessionId(), null, "refresh_token"))
				.build();
	}

	private StreamingOutput getStreamingOutput(LoginResponse loginResponse, Integer CCSID) {

		return new StreamingOutput() {

			@Override
			public void write(OutputStream os) throws IOException, WebApplicationException {
				// Output is always encoded as UTF-8. The client CCSID is only passed on to the
				// handler and does not affect this encoding.
				Writer writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8.name()));
				// A user ingress value takes precedence over the environment and is zero-padded to
				// four digits, so 7 becomes "0007". Values of 10000 or more keep all their digits.
				if (loginResponse.getUserIngress() != null) {
					getFunHandler().changeEnvironment(String.format("%04d", loginResponse.getUserIngress()), writer, loginResponse.getSessionId(), CCSID);
				} else {
					getFunHandler().changeEnvironment(loginResponse.getEnvironment(), writer, loginResponse.getSessionId(), CCSID);
				}
				// Closing flushes the buffered writer, so text held in the buffer reaches the
				// response, and it also closes the underlying stream.
				writer.close();
			}
		};
	}

	public LoginHandler getLoginHandler() {
		return loginHandler;
	}

	public void setLoginHandler(LoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

	public TelbetixSession getTelbetixSession() {
		return telbetixSession;
	}

	public void setTelbetixSession(TelbetixSession telbetixSession) {
		this.telbetixSession = telbetixSession;
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	public void setTokenManager(TokenManager tokenManager) {
		this.tokenManager = tokenManager;
	}

	FunHandler getFunHandler() {
		return funHandler;
	}

	void setFunHandler(FunHandler funHandler) {
		this.funHandler = funHandler;
	}
}
