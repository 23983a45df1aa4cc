/*
 * Runs at authentication priority on services bound to Secured. It lets a request through only
 * when the Authorization header carries a Bearer token that TokenManager verifies and whose TYPE
 * claim is access_token; every other case ends the request with 401. On success it copies the
 * SESSION_ID and CCSID claims into the request-scoped TelbetixSession, where the service reads
 * them.
 */
package com.telbetix.as400.proxy.token;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.as400.proxy.model.TelbetixSession;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets a request reach a {@link Secured} service only with a valid access token, whose session it
 * puts into the {@link TelbetixSession}.
 */
@Secured
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationFilter implements ContainerRequestFilter {

	private static final String BEARER = "Bearer ";

	@Inject
	private TokenManager tokenManager;

	@Inject
	private TelbetixSession telbetixSession;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		// The prefix check is case-sensitive, so "bearer abc" is refused.
		if (authorization == null || !authorization.startsWith(BEARER)) {
			abort(requestContext);
			return;
		}
		try {
			DecodedJWT jwt = tokenManager.verify(authorization.substring(BEARER.length()).trim());
			// A correctly signed token whose TYPE claim is missing or has any other value is
			// refused here.
			if (!"access_token".equals(jwt.getClaim(Claims.TYPE.name()).asString())) {
				abort(requestContext);
				return;
			}
			telbetixSession.setSessionId(jwt.getClaim(Claims.SESSION_ID.name()).asString());
			Claim ccsid = jwt.getClaim(Claims.CCSID.name());
			// A token signed with a null CCSID carries no CCSID claim, so the session CCSID stays
			// null.
			telbetixSession.setCCSID(ccsid.isMissing() || ccsid.isNull() ? null : ccsid.asInt());
		} catch (TokenVerificationException e) {
			// Only verification failures become 401; other runtime exceptions propagate to the
			// container.
			abort(requestContext);
		}
	}

	private void abort(ContainerRequestContext requestContext) {
		requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
	}

}
