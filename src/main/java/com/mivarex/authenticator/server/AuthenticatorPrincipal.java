/*
 * Names a principal by display name and by the UUID written into the QR and signed records.
 */
package com.mivarex.authenticator.server;

/**
 * A user that can register devices with the engine.
 */
public interface AuthenticatorPrincipal {

	String getName();

	String getUUID();
}
