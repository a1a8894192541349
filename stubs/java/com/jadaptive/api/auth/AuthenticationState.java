// Stand-in for the JADAPTIVE server's sign-in state, kept in the browser's HTTP session.
package com.jadaptive.api.auth;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.Redirect;
import com.jadaptive.api.user.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AuthenticationState {

	private final Map<String, Object> attributes = new HashMap<>();
	private final Set<String> passed = new HashSet<>();
	private final AuthenticationPolicy policy;
	private final Redirect finish;
	private final User user;
	private final Map<AuthenticationProvider, Class<? extends AuthenticationPage<?>>> pages;
	boolean passwordPassed;

	AuthenticationState(AuthenticationPolicy policy, Redirect finish, User user, Map<AuthenticationProvider, Class<? extends AuthenticationPage<?>>> pages) {
		this.policy = policy;
		this.finish = finish;
		this.user = user;
		this.pages = pages;
	}

	public boolean hasUser() {
		return Objects.nonNull(user);
	}

	public User getUser() {
		return user;
	}

	public AuthenticationPolicy getPolicy() {
		return policy;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String name) {
		return (T) attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object removeAttribute(String name) {
		return attributes.remove(name);
	}

	/**
	 * The password passes it; a temporary policy passes it when its user is already signed in.
	 */
	public boolean hasPassedSecretAuthentication() {
		return passwordPassed || (policy.isTemporary() && Session.getOr().isPresent());
	}

	public String getStartAgainURL() {
		return policy.isLoginPolicy() ? "/app/ui/login" : null;
	}

	void pass(String authenticatorUUID) {
		passed.add(authenticatorUUID);
	}

	boolean isFinished() {
		if(policy.isTemporary()) {
			return policy.getRequiredAuthenticators().stream().allMatch(p -> passed.contains(p.getAuthenticatorUUID()));
		}
		return passwordPassed && !passed.isEmpty();
	}

	/**
	 * A temporary policy goes to its first required authenticator not passed yet; a login policy to
	 * the first registered page that can authenticate.
	 */
	public Redirect nextRedirectOrFinish(PageCache pageCache) {
		if(isFinished()) {
			return finish;
		}
		for(var entry : pages.entrySet()) {
			AuthenticationPage<?> page = pageCache.resolvePage(entry.getValue());
			boolean next = policy.isTemporary()
					? policy.getRequiredAuthenticators().contains(entry.getKey()) && !passed.contains(entry.getKey().getAuthenticatorUUID())
					: page.canAuthenticate(this);
			if(next) {
				return new PageRedirect(page);
			}
		}
		throw new IllegalStateException("No authenticator can complete this sign-in");
	}
}
