/*
 * Renders the authenticator registration page by pointing the QR image at one of two API endpoints
 * and shaping the link under it. If a session already exists, the user is registering from their
 * profile, so the link becomes a cancel option. Without a session, registration happens during
 * sign-in, and the link becomes a skip option. The skip option only shows while the configuration
 * allows skipping and the user still has skips left.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.stats.UsageService;
import com.jadaptive.api.ui.Html;
import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class RegistrationPage extends HtmlPage {

	public static final String SIGN_REQUEST = "signRequest";
	public static final String SIGN_RESPONSE = "signedResponse";

	@Autowired
	private SingletonObjectDatabase<AuthenticatorConfiguration> configDatabase;
	
    @Autowired
    private UsageService usageService;

    @Autowired
    private AuthenticationService authenticationService;

	@Override
	public String getUri() {
		return "authenticator-registration";
	}

	@Override
	protected void generateContent(Document doc) throws FileNotFoundException {
		AuthenticatorConfiguration config = configDatabase.getObject(AuthenticatorConfiguration.class);
		AuthenticationState state = authenticationService.getCurrentState();
		Element qr = doc.selectFirst("#qr");
		Element skipOption = doc.selectFirst("#skipOption");
		if(Session.getOr().isPresent()) {
			// Registration from profile page
			qr.attr("src", "/app/api/authenticator/qr/user");
			// The cancel link only gets an href when the authentication state carries a non-blank
			// start-again URL.
			skipOption.appendChild(Html.i18n(MivaRexAuthenticatorService.BUNDLE,"cancel.text").addClass("small"));
		 	if(StringUtils.isNotBlank(state.getStartAgainURL())) {
		 		skipOption.attr("href", state.getStartAgainURL());
		 	}
		}
		else {
			// Registration from sign in attempt
			qr.attr("src", "/app/api/authenticator/qr/registration");
		 	// Skips used are summed from recorded usage for this user and subtracted from the
		 	// configured maximum, with the result floored at zero. For example, a maximum of 3
		 	// with 1 used shows 2, and a maximum of 3 with 5 used gives 0.
		 	long remaining = Math.max(0,config.getMaximumSkips() - usageService.sumAnd(MivaRexAuthenticatorPage.SKIP_USAGE, state.getUser().getUuid()));
	    	// The option is removed when skipping is disabled or when no skips remain.
	    	if(config.getAllowSkip() && remaining > 0)
	    		skipOption.appendChild(Html.i18n(MivaRexAuthenticatorService.BUNDLE,"skip.text", remaining).addClass("small"));
    		else
    			skipOption.remove();
		}
	}
}
