package com.mivarex.plugins.authenticator.server.totp;

import com.jadaptive.plugins.totp.AbstractTotpProvider;

import org.springframework.stereotype.Component;

@Component
public class MivarexTotpAuthenticationProvider extends AbstractTotpProvider {

	/**
	 * Must match the page's getDeviceResourceKey.
	 */
	public String getAuthenticatorKey() {
		return "mivarexTotp";
	}

	public String getName() {
		return "MivaRex Authenticator (TOTP)";
	}

	/**
	 * Must match the UUID returned by the page.
	 */
	public String getAuthenticatorUUID() {
		return "25a968e7-2226-4da5-8442-24de025aba27";
	}

	public String getBundle() {
		return "mivarexAuthenticator";
	}

}
