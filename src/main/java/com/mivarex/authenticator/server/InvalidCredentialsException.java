/*
 * Checked exception the engine throws when a proof, key, user or device is refused; it carries
 * only a message.
 */
package com.mivarex.authenticator.server;

public class InvalidCredentialsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
