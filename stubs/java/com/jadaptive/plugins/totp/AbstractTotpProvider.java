// Stand-in for the JADAPTIVE TOTP plug-in's provider: sufficient once the user has a device of its key.
package com.jadaptive.plugins.totp;

import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.user.User;
import com.jadaptive.plugins.authentication.code.CodeAuthenticationProvider;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTotpProvider implements CodeAuthenticationProvider {

	@Autowired
	private PersonalObjectDatabase<TotpAuthenticationDevice> devices;

	@Override
	public boolean hasSufficientCredentials(User user) {
		return devices.getPersonalObjectCount(TotpAuthenticationDevice.class, user, SearchField.eq("deviceType", getAuthenticatorKey())) > 0;
	}

	@Override
	public String getManagementUri() {
		return "/app/ui/search/authenticationDevices";
	}

	/**
	 * Devices come from the plug-in that makes them; this provider enrols none itself.
	 */
	@Override
	public String getEnrollmentUri() {
		return null;
	}

	@Override
	public boolean supportsMultipleCredentials() {
		return true;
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
