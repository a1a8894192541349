// Stand-in for the JADAPTIVE server's authenticator description, listed on the home page.
package com.jadaptive.api.auth;

import com.jadaptive.api.user.User;

import org.pf4j.ExtensionPoint;

public interface AuthenticationProvider extends ExtensionPoint {

	String getName();

	boolean hasSufficientCredentials(User user);

	String getManagementUri();

	String getEnrollmentUri();

	boolean supportsMultipleCredentials();

	String getAuthenticatorUUID();

	String getAuthenticatorKey();

	boolean isSecretCapture();

	boolean isIdentityCapture();
}
