// Stand-in for the JADAPTIVE server's sign-in step page: a POST runs doForm, and true passes the step.
package com.jadaptive.api.ui;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.SessionUtils;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticationPage<F> extends HtmlPage {

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private SessionUtils sessionUtils;

	private final Class<F> formClass;

	protected AuthenticationPage(Class<F> formClass) {
		this.formClass = formClass;
	}

	protected abstract void doGenerateContent(Document doc) throws FileNotFoundException;

	protected abstract boolean doForm(Document document, AuthenticationState state, F form) throws AccessDeniedException, FileNotFoundException;

	public abstract String getIcon();

	public boolean canAuthenticate(AuthenticationState state) {
		return true;
	}

	@Override
	protected void generateContent(Document doc) throws FileNotFoundException {
		doGenerateContent(doc);
	}

	@Override
	protected void processForm(Document doc) throws FileNotFoundException {
		AuthenticationState state = authenticationService.getCurrentState();
		if(doForm(doc, state, BeanUtils.instantiateClass(formClass))) {
			throw authenticationService.completeAuthentication(state, Optional.of(this)).maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
		}
	}
}
