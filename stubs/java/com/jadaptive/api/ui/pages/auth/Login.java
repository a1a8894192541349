// Stand-in for the JADAPTIVE server's login page: name and password start a sign-in with the login policy.
package com.jadaptive.api.ui.pages.auth;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.ui.Feedback;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.user.User;
import com.jadaptive.api.user.UserService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Login extends HtmlPage {

	@Autowired
	private UserService userService;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private PageCache pageCache;

	@Override
	public String getUri() {
		return "login";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) {
		if("POST".equals(request.getMethod())) {
			User user = userService.getUser(request.getParameter("username"));
			if(user != null && userService.verifyPassword(user, request.getParameter("password"))) {
				throw authenticationService.startLogin(user).nextRedirectOrFinish(pageCache);
			}
			Feedback.error("Invalid username or password.");
		}
	}
}
