// Stand-in for the JADAPTIVE server: a page that passes one authenticator.
package com.jadaptive.api.auth;

public interface AuthenticatorPage {

	String getAuthenticatorUUID();
}
