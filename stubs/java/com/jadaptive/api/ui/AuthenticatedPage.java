// Stand-in for the JADAPTIVE server's page for signed-in users; others go to the login page.
package com.jadaptive.api.ui;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.ui.pages.auth.Login;
import com.jadaptive.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedPage extends HtmlPage {

	@Autowired
	private PageCache pageCache;

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		if(Session.getOr().isEmpty()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
	}

	protected User getCurrentUser() {
		return Session.getOr().orElseThrow().getUser();
	}
}
