/*
 * Registers the MivaRex authenticator with the platform: its name, UUID and key, the device list
 * and enrolment URIs, and that it captures a secret rather than an identity and allows several
 * devices per user. hasSufficientCredentials reports true once the user owns at least one
 * AuthenticatorDevice whose resourceKey field matches RESOURCE_KEY.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationProvider;
import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.user.User;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MivaRexAuthenticationProvider implements AuthenticationProvider {

	@Autowired
	private PersonalObjectDatabase<AuthenticatorDevice> deviceDatabase;
	
	@Override
	public String getName() {
		return "MivaRex Authenticator";
	}

	@Override
	public boolean hasSufficientCredentials(User user) {
		return deviceDatabase.getPersonalObjectCount(AuthenticatorDevice.class, user, SearchField.eq("resourceKey", AuthenticatorDevice.RESOURCE_KEY)) > 0;
	}

	@Override
	public String getManagementUri() {
		return "/app/ui/search/authenticationDevices";
	}

	@Override
	public String getEnrollmentUri() {
		// Points at DeviceRegistrationPage's URI under /app/ui.
		return "/app/ui/authenticator-register-device";
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
	}

	@Override
	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_UUID;
	}

	@Override
	public String getAuthenticatorKey() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_RESOURCE_KEY;
	}

	@Override
	public boolean isSecretCapture() {
		return true;
	}

	@Override
	public boolean isIdentityCapture() {
		return false;
	}

}
