/*
 * Issues and checks HMAC-SHA256 JWTs that hold a session id, a token type and, optionally, a
 * CCSID. They are keyed with the secret from TokenConfig and expire after its duration. verify
 * turns the library's verification failures and IllegalArgumentException into
 * TokenVerificationException, which AuthenticationFilter answers with 401.
 */
package com.telbetix.as400.proxy.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.as400.proxy.conf.TokenConfig;

import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * Signs and verifies the JWT tokens handed out to the clients.
 */
@ApplicationScoped
public class TokenManager {

	@Inject
	private TokenConfig tokenConfig;

	public String sign(String sessionId, Integer CCSID, String type) {
		// Expiry is now plus the configured duration; e.g. 30 minutes gives a token valid for
		// 1,800,000 ms after signing.
		JWTCreator.Builder builder = JWT.create()
				.withClaim(Claims.SESSION_ID.name(), sessionId)
				.withClaim(Claims.TYPE.name(), type)
				.withExpiresAt(new Date(System.currentTimeMillis() + tokenConfig.getDuration().toMillis()));
		// The CCSID claim is left out instead of being written as null, which AuthenticationFilter
		// reads as a missing CCSID.
		if (CCSID != null) {
			builder.withClaim(Claims.CCSID.name(), CCSID);
		}
		return builder.sign(getAlgorithm());
	}

	public DecodedJWT verify(String token) {
		try {
			return JWT.require(getAlgorithm()).build().verify(token);
		} catch (JWTVerificationException | IllegalArgumentException e) {
			throw new TokenVerificationException(e);
		}
	}

	private Algorithm getAlgorithm() {
		// The algorithm is rebuilt on each call, so a secret changed in TokenConfig applies from
		// the next sign or verify.
		return Algorithm.HMAC256(tokenConfig.getSecret());
	}

	void setTokenConfig(TokenConfig tokenConfig) {
		this.tokenConfig = tokenConfig;
	}

}
