// Stand-in for the JADAPTIVE server's one-off policy: exactly its listed authenticators, no password.
package com.jadaptive.api.auth;

public class TemporaryAuthenticationPolicy extends AuthenticationPolicy {

	@Override
	public boolean isTemporary() {
		return true;
	}

	@Override
	public boolean isLoginPolicy() {
		return false;
	}

	@Override
	public Boolean getPasswordRequired() {
		return false;
	}
}
