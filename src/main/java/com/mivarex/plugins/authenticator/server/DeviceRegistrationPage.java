/*
 * Starts enrolment of a new authenticator device for a user who is already signed in. It builds a
 * temporary policy whose one required step is the MivaRex authenticator. It then opens an
 * authentication state for the current user that finishes at the device list, marks the state for
 * registration and redirects into the flow.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationPolicy;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.auth.TemporaryAuthenticationPolicy;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.user.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n"})
public class DeviceRegistrationPage extends AuthenticatedPage {

	public final static String REGISTER = "register";

	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private AuthenticationService authenticationService; 
		
	public String getUri() {
		return "authenticator-register-device";
	}

	@Override
	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
		// Base processing runs first, before getCurrentUser is read for the new state.
		super.beforeProcess(uri, request, response);
		
		User user = getCurrentUser();
		// Because the policy is temporary, MivaRexAuthenticatorPage.canAuthenticate accepts it
		// even when the user has no devices yet.
		AuthenticationPolicy temporaryPolicy = new TemporaryAuthenticationPolicy();
		temporaryPolicy.setName("Register Authenticator Device");
		temporaryPolicy.getRequiredAuthenticators().add(authenticationService.getAuthenticationModuleByUUID(MivaRexAuthenticatorService.AUTHENTICATOR_UUID));
		AuthenticationState state = authenticationService.createAuthenticationState(temporaryPolicy, new UriRedirect("/app/ui/search/authenticationDevices"), user);
		// Makes MivaRexAuthenticatorPage show registration even when devices already exist. That
		// page removes the flag when it reads it.
		state.setAttribute(REGISTER, Boolean.TRUE);
		// The redirect is thrown, ending this request; it sends the browser to the first pending
		// step.
		throw state.nextRedirectOrFinish(pageCache);
	}

}
