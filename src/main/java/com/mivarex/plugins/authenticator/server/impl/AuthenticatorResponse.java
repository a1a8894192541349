/*
 * Serializable value for a device's sign outcome: the success flag, the signature, an encrypted
 * password and whether biometrics were used. All four are set once, in the constructor.
 */
package com.mivarex.plugins.authenticator.server.impl;

import java.io.Serializable;

/**
 * A signature a device delivered through /sign.
 */
public class AuthenticatorResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean success;
	private final String signature;
	private final String encryptedPassword;
	private final boolean biometricProvided;

	public AuthenticatorResponse(boolean success, String signature, String encryptedPassword, boolean biometricProvided) {
		this.success = success;
		this.signature = signature;
		this.encryptedPassword = encryptedPassword;
		this.biometricProvided = biometricProvided;
	}
}
