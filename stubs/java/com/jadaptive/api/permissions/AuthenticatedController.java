// Stand-in for the JADAPTIVE server's controller base: the user context of the request being served.
package com.jadaptive.api.permissions;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import org.pf4j.ExtensionPoint;

public abstract class AuthenticatedController implements ExtensionPoint {

	private static final ThreadLocal<User> currentUser = new ThreadLocal<>();

	protected void setupUserContext(HttpServletRequest request) {
		setupUserContext(Session.getOr().orElseThrow(AccessDeniedException::new).getUser());
	}

	protected void setupUserContext(User user) {
		currentUser.set(user);
	}

	/**
	 * The system acts for no user.
	 */
	protected void setupSystemContext() {
		currentUser.remove();
	}

	protected void clearUserContext() {
		currentUser.remove();
	}

	protected User getCurrentUser() {
		return currentUser.get();
	}
}
