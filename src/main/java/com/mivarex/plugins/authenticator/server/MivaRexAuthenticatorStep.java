/*
 * Registers the authenticator as a secret, non-identity authentication step, always ready, with
 * its resource key, bundle, icon and configuration page.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationStep;

import org.pf4j.Extension;

@Extension
public class MivaRexAuthenticatorStep implements AuthenticationStep {

	@Override
	public String getResourceKey() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_RESOURCE_KEY;
	}

	@Override
	public boolean isIdentityStep() {
		return false;
	}

	@Override
	public boolean isSecretStep() {
		return true;
	}

	@Override
	public String getConfigurationPage() {
		// The configuration page path ends with the configuration's resource key.
		return String.format("/app/ui/authentication-module/%s", AuthenticatorConfiguration.RESOURCE_KEY);
	}

	@Override
	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}
	
    public String getIcon() {
        return "fa-mobile-signal-out";
    }

	@Override
	public boolean isReady() {
		return true;
	}
}
