/*
 * Per-principal key storage. The registration key is kept as bytes the engine reads as UTF-8 text,
 * and the global key as text with its passphrase.
 */
package com.mivarex.authenticator.server;

/**
 * Keeps the per-principal registration key and the server's global key.
 */
public interface CredentialStore<P extends AuthenticatorPrincipal> {

	byte[] getRegistrationPrivateKey(P principal);

	void setRegistrationPrivateKey(P principal, byte[] privateKey);

	String getGlobalPrivateKey(P principal);

	String getGlobalPrivateKeyPassphrase(P principal);
}
