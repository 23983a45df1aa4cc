/*
 * Checks TokenManager, set up through a TokenConfig secret and duration: a token it signs verifies
 * and keeps its SESSION_ID and TYPE claims. verify throws TokenVerificationException for a token
 * signed with another secret, one already expired, one using the none algorithm and a string that
 * is not a JWT at all.
 */
package com.telbetix.as400.proxy.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.telbetix.as400.proxy.conf.TokenConfig;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TokenManagerTest {

	/**
	 * Builds a manager around a fresh TokenConfig holding the given secret and duration.
	 */
	private static TokenManager manager(String secret, Duration duration) {
		TokenConfig config = new TokenConfig();
		config.setSecret(secret);
		config.setDuration(duration);
		TokenManager manager = new TokenManager();
		manager.setTokenConfig(config);
		return manager;
	}

	@Test
	void verifiesItsOwnTokenWithItsClaims() {
		TokenManager manager = manager("s3cret", Duration.ofMinutes(5));
		DecodedJWT jwt = manager.verify(manager.sign("123456", null, "refresh_token"));
		assertEquals("123456", jwt.getClaim(Claims.SESSION_ID.name()).asString());
		assertEquals("refresh_token", jwt.getClaim(Claims.TYPE.name()).asString());
		// A null CCSID leaves the claim out altogether instead of writing a null value.
		assertEquals(true, jwt.getClaim(Claims.CCSID.name()).isMissing());
	}

	@Test
	void refusesForgedExpiredAndMalformedTokens() {
		TokenManager manager = manager("s3cret", Duration.ofMinutes(5));
		String forged = manager("other", Duration.ofMinutes(5)).sign("123456", 1144, "access_token");
		// A duration of minus one minute puts the expiry one minute before signing, so
		// verification refuses the token.
		String expired = manager("s3cret", Duration.ofMinutes(-1)).sign("123456", 1144, "access_token");
		// A token built with the none algorithm has no signature for the manager's secret to
		// check.
		String unsigned = JWT.create().withClaim(Claims.SESSION_ID.name(), "123456").sign(Algorithm.none());
		assertThrows(TokenVerificationException.class, () -> manager.verify(forged));
		assertThrows(TokenVerificationException.class, () -> manager.verify(expired));
		assertThrows(TokenVerificationException.class, () -> manager.verify(unsigned));
		assertThrows(TokenVerificationException.class, () -> manager.verify("not a token"));
	}
}
