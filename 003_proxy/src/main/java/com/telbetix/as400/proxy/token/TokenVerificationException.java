/*
 * Unchecked exception that carries the cause of a failed token verification.
 */
package com.telbetix.as400.proxy.token;

public class TokenVerificationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TokenVerificationException(Throwable cause) {
    super(cause);
  }
}
