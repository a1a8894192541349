/*
 * Acts as the final page of the MivaRex sign-in flow: it renders nothing and instead finishes the
 * current authentication state. beforeProcess asks AuthenticationService to complete the state,
 * crediting this page and its MivaRex authenticator UUID. It then throws the result after
 * attaching it to the session with the configured session timeout.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticatorPage;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.SessionUtils;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n"})
public class CompleteSignRequestPage extends HtmlPage  implements AuthenticatorPage {

	@Autowired
	private AuthenticationService authenticationService; 
	
	@Autowired
	private SessionUtils sessionUtils; 

	public String getUri() {
		return "mivarex-authenticator-complete";
	}
	
	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		// The completion result is thrown rather than returned, so processing stops here and no
		// page content is generated.
		throw authenticationService.completeAuthentication(authenticationService.getCurrentState(), Optional.of(this)).maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
	}
	
	@Override
	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_UUID;
	}
}
