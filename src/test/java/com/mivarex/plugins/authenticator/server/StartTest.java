/*
 * Checks that the plugin comes up inside the host: the engine is built, and both authenticator
 * modules are registered under their UUIDs with their names. It also checks that a user without a
 * phone, after the password, is led from the start page to registration. The second test reads the
 * configuration singleton's declared defaults and shows that a host setting overrides one of them.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.db.SingletonObjectDatabase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StartTest extends HostTest {

	@Autowired
	MivaRexAuthenticatorService authenticatorService;

	@Autowired
	AuthenticationService authenticationService;

	@Autowired
	SingletonObjectDatabase<AuthenticatorConfiguration> configDatabase;

	@Test
	void startBuildsTheEngineAndSignInReachesTheAuthenticator() throws Exception {
		assertNotNull(authenticatorService.getEngine());
		assertEquals("MivaRex Authenticator", authenticationService.getAuthenticationModuleByUUID(MivaRexAuthenticatorService.AUTHENTICATOR_UUID).getName());
		assertEquals("MivaRex Authenticator (TOTP)", authenticationService.getAuthenticationModuleByUUID(MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_UUID).getName());

		var browser = new Browser();
		assertEquals("/app/ui/authenticator-start", browser.signIn("alice"));
		// alice never registers a phone in these tests, so the start page sends her on to
		// registration.
		assertEquals("/app/ui/authenticator-registration", location(browser.get("/app/ui/authenticator-start")));
	}

	@Test
	void configurationTakesItsDeclaredDefaultsUnlessASettingChangesThem() throws Exception {
		var config = configDatabase.getObject(AuthenticatorConfiguration.class);
		assertEquals(true, config.getAllowLoginRegistration());
		assertEquals(true, config.getAllowSkip());
		assertEquals(5, config.getMaximumSkips());
		// The configuration is fetched again inside the lambda, so the value read is the one in
		// force while the setting applies.
		withSetting("host.singleton.authenticatorConfiguration.allowSkip", "false", () ->
				assertEquals(false, configDatabase.getObject(AuthenticatorConfiguration.class).getAllowSkip()));
	}
}
