/*
 * Lists the three claim keys CCSID, SESSION_ID and TYPE.
 */
package com.telbetix.as400.proxy.token;

public enum Claims {

	CCSID, SESSION_ID, TYPE;

}
