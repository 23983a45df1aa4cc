/*
 * Issues a fresh access token from a refresh token posted as a form field. It records the client
 * CCSID in the session, verifies the refresh token through the token manager, and reads its
 * session id claim. It then signs a new access token with that id and this request's CCSID,
 * returning it in the Authorization header with a fixed XML OK body.
 */
package com.telbetix.as400.proxy;

import com.auth0.jwt.interfaces.Claim;
import com.telbetix.as400.proxy.model.TelbetixSession;
import com.telbetix.as400.proxy.token.Claims;
import com.telbetix.as400.proxy.token.TokenManager;

import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("RefreshToken")
@Produces("application/xml")
@ApplicationScoped
public class RefreshTokenService {

	@Inject
	private TelbetixSession telbetixSession;

	@Inject
	private TokenManager tokenManager;

	@Context
	private HttpServletResponse httpResponse;

	@POST
	public Response refresh(@FormParam("refresh_token") String refreshToken, @FormParam("ccsid") @DefaultValue("1144") int ccsid) {

		// Add HTTP Header X-Telbetix-Protocol with value Major version (v2)
		httpResponse.addHeader("X-Telbetix-Protocol", "v2");

		// Save client ccsid in session
		getTelbetixSession().setCCSID(ccsid);

		// Verification runs before anything is signed. The claim key is the enum constant's name()
		// string, so it must match the key written when the refresh token was signed.
		Map<String, Claim> claims = getTokenManager().verify(refreshToken).getClaims();
		String sessionId = claims.get(Claims.SESSION_ID.name()).asString();
		// No new refresh token is issued, so the client keeps the one it sent. The access token's
		// CCSID comes from this request, not from the refresh token.
		return Response.ok("<Esito Stato=\"OK\"/>")
				.header("Authorization",
						"Bearer " + getTokenManager().sign(sessionId, ccsid, "access_token"))
				.build();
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
}
