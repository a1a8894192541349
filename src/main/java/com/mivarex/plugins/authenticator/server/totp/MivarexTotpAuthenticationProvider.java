/*
 * Plugs a TOTP provider into AbstractTotpProvider by supplying the MivaRex authenticator key,
 * display name, UUID and message bundle.
 */
package com.mivarex.plugins.authenticator.server.totp;

import com.jadaptive.plugins.totp.AbstractTotpProvider;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorService;

import org.springframework.stereotype.Component;

@Component
public class MivarexTotpAuthenticationProvider extends AbstractTotpProvider {

	/**
	 * Matches the device resource key the TOTP page uses.
	 */
	public String getAuthenticatorKey() {
		return MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_RESOURCE_KEY;
	}

	public String getName() {
		return "MivaRex Authenticator (TOTP)";
	}

	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_UUID;
	}

	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

}
