/*
 * Adds the MivaRex TOTP page as a plugin extension of TotpAuthenticatorPage, which does the page
 * work. This subclass supplies the URI, the icon, the device resource key and the injected
 * MivarexTotpAuthenticationProvider that the base page uses.
 */
package com.mivarex.plugins.authenticator.server.totp;

import com.jadaptive.api.auth.AuthenticationProvider;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.Redirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.plugins.authentication.code.CodeAuthenticationProvider;
import com.jadaptive.plugins.totp.TotpAuthenticatorPage;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorService;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome" , "jadaptive-utils" })
@PageProcessors(extensions = { "i18n" })
public class MivarexTotpAuthenticatorPage extends TotpAuthenticatorPage {

	@Autowired
	private MivarexTotpAuthenticationProvider provider;

	// Same UUID as the provider's, so the page and the provider refer to one authenticator.
	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_UUID;
	}

	public String getUri() {
		return "mivarex-authenticator";
	}

	public String getIconGroup() {
		return "fa-solid";
	}

	public String getIcon() {
		return "fa-mobile-retro";
	}

	protected CodeAuthenticationProvider getProvider() {
		return provider;
	}

	// Every provider is sent to the same fixed registration page.
	protected Redirect getRegistationRedirect(AuthenticationProvider m) {
		return new UriRedirect("/app/ui/authenticator-registration");
	}

	protected String getDeviceResourceKey() {
		return MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_RESOURCE_KEY;
	}

}
