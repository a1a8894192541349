/*
 * Declares the plugin's shared constants (the message bundle and the UUIDs and resource keys of
 * the MivaRex and TOTP authenticators) and access to the engine whose device store lists a user's
 * devices.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticationEngine;

public interface MivaRexAuthenticatorService {

	public static final String BUNDLE = "mivarexAuthenticator";

	public final static String AUTHENTICATOR_UUID = "7ae75675-d9a9-4baa-a926-1a27634d0dd3";
	public final static String AUTHENTICATOR_RESOURCE_KEY = "mivarexAuthenticator";
	public final static String TOTP_AUTHENTICATOR_UUID = "25a968e7-2226-4da5-8442-24de025aba27";
	public final static String TOTP_AUTHENTICATOR_RESOURCE_KEY = "mivarexTotp";

	/**
	 * Get the underlying {@link AuthenticationEngine}.
	 * 
	 * @return engine
	 */
	AuthenticationEngine<AuthenticatorUser> getEngine();

	AuthenticatorUser createUser(User user);

	/**
	 * MivaRexAuthenticatorPage treats an ObjectNotFoundException from this as meaning no record
	 * exists yet, and then calls createUser.
	 */
	AuthenticatorUser getAuthenticatorUser(User user);

}
