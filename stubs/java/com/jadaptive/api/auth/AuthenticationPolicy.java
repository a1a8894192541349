// Stand-in for the JADAPTIVE server's authentication policy: by default the login policy, which requires a password.
package com.jadaptive.api.auth;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationPolicy {

	private final List<AuthenticationProvider> requiredAuthenticators = new ArrayList<>();

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public List<AuthenticationProvider> getRequiredAuthenticators() {
		return requiredAuthenticators;
	}

	public boolean isTemporary() {
		return false;
	}

	public boolean isLoginPolicy() {
		return true;
	}

	public Boolean getPasswordRequired() {
		return true;
	}
}
