// Stand-in for the JADAPTIVE server's authentication service: sign-in states and registered authenticator pages.
package com.jadaptive.api.auth;

import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.Redirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.user.User;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationService {

	private static final String STATE = AuthenticationState.class.getName();

	private final Map<AuthenticationProvider, Class<? extends AuthenticationPage<?>>> pages = new LinkedHashMap<>();

	@Autowired
	private PageCache pageCache;

	public void registerAuthenticationPage(AuthenticationProvider provider, Class<? extends AuthenticationPage<?>> page) {
		pages.put(provider, page);
	}

	public AuthenticationProvider getAuthenticationModuleByUUID(String uuid) {
		return pages.keySet().stream().filter(p -> p.getAuthenticatorUUID().equals(uuid)).findFirst().orElseThrow();
	}

	/**
	 * The state of this browser's sign-in; a new one, with no user yet, when none has started.
	 */
	public AuthenticationState getCurrentState() {
		AuthenticationState state = (AuthenticationState) Request.get().getSession().getAttribute(STATE);
		return state != null ? state : createLoginState(null);
	}

	public AuthenticationState createAuthenticationState(AuthenticationPolicy policy, Redirect finish, User user) {
		AuthenticationState state = new AuthenticationState(policy, finish, user, pages);
		Request.get().getSession().setAttribute(STATE, state);
		return state;
	}

	/**
	 * A login state for a user whose password has passed.
	 */
	public AuthenticationState startLogin(User user) {
		AuthenticationState state = createLoginState(user);
		state.passwordPassed = true;
		return state;
	}

	private AuthenticationState createLoginState(User user) {
		return createAuthenticationState(new AuthenticationPolicy(), new UriRedirect("/app/ui/home"), user);
	}

	/**
	 * Marks the page's authenticator passed. Once the state is finished, the redirect's
	 * maybeAttachToSession signs the browser in and ends the state.
	 */
	public Redirect completeAuthentication(AuthenticationState state, Optional<? extends HtmlPage> page) {
		page.filter(AuthenticatorPage.class::isInstance).ifPresent(p -> state.pass(((AuthenticatorPage) p).getAuthenticatorUUID()));
		Redirect next = state.nextRedirectOrFinish(pageCache);
		if(!state.isFinished()) {
			return next;
		}
		return new UriRedirect(next.getUri()) {

			private static final long serialVersionUID = 1L;

			@Override
			public Redirect maybeAttachToSession(HttpServletRequest request, int timeout) {
				Session.attach(request, state.getUser(), timeout);
				request.getSession().removeAttribute(STATE);
				return this;
			}
		};
	}
}
