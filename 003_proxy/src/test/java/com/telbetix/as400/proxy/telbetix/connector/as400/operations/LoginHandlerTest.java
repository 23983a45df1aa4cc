/*
 * Checks LoginHandler.extractCode on one LISAMB page of 1000 characters holding two 50-character
 * entries: it finds an entry by its code or, ignoring case, by its name, and returns the code as a
 * number, as "prod" gives 1. A code or name that is not on the page gives an empty result.
 */
package com.telbetix.as400.proxy.telbetix.connector.as400.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class LoginHandlerTest {

	// one LISAMB page: entries of 50 characters, the code in 15, then the name in 10
	private static final String PAGE = String.format("%-1000s",
			String.format("%-15s%-35s", "0001", "PROD      Production")
					+ String.format("%-15s%-35s", "0023", "AMB23     Environment 23"));

	@Test
	void extractsTheCodeByCodeOrByNameAndNothingElse() {
		LoginHandler handler = new LoginHandler();
		assertEquals(Optional.of(23), handler.extractCode(PAGE, "0023"));
		assertEquals(Optional.of(1), handler.extractCode(PAGE, "prod"));
		assertFalse(handler.extractCode(PAGE, "0002").isPresent());
		assertFalse(handler.extractCode(PAGE, "TEST").isPresent());
	}
}
