// Stand-in for the JADAPTIVE server's signed-in session, attached to the browser's HTTP session.
package com.jadaptive.api.session;

import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.Optional;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private final User user;

	private Session(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	public static Optional<Session> getOr() {
		HttpSession session = Request.get().getSession(false);
		return Optional.ofNullable(session == null ? null : (Session) session.getAttribute(Session.class.getName()));
	}

	public static void attach(HttpServletRequest request, User user, int timeoutMinutes) {
		HttpSession session = request.getSession();
		session.setAttribute(Session.class.getName(), new Session(user));
		session.setMaxInactiveInterval(timeoutMinutes * 60);
	}
}
