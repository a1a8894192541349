/*
 * Persists one registered authenticator device for a user as a personal object that cannot be
 * created from the UI. It extends the TOTP device type, so it carries a secret key and a device
 * type, and it adds encrypted keys and a Firebase token. setUser ties the device to its
 * AuthenticatorUser and makes that user's platform User the owner. MivaRexAuthenticatorPage later
 * parses getModernKey as a public key to fingerprint the device.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.template.FieldOptions;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.plugins.totp.TotpAuthenticationDevice;
import com.mivarex.authenticator.server.Device;

@ObjectDefinition(resourceKey = AuthenticatorDevice.RESOURCE_KEY, creatable = false, bundle = MivaRexAuthenticatorService.BUNDLE, scope = ObjectScope.PERSONAL)
public class AuthenticatorDevice extends TotpAuthenticationDevice implements Device {

	private static final long serialVersionUID = 6865869300525624293L;

	public static final String RESOURCE_KEY = "authenticatorDevices";

	@ObjectField(type = FieldType.OBJECT_REFERENCE, hidden = true, options = FieldOptions.CASCADE_ON_DELETED_REFERENCE)
	AuthenticatorUser user;

	@ObjectField(type = FieldType.TEXT_AREA, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, hidden = true)
	String firebaseToken;

	@ObjectField(type = FieldType.TEXT_AREA, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String modernKey;

	@ObjectField(type = FieldType.TEXT_AREA, options = { FieldOptions.AUTOMATIC_ENCRYPTION })
	String legacyKey;

	/**
	 * Marked unique, so no two stored devices may share it; getId returns it as the device's
	 * identity.
	 */
	@ObjectField(type = FieldType.LONG, hidden = true, unique = true)
	protected Long uniqueId;

	@Override
	public Long getId() {
		return getUniqueId();
	}

	@Override
	public AuthenticatorUser getUser() {
		return user;
	}

	/**
	 * user must be non-null, since its platform User is read at once to set the owner.
	 */
	public void setUser(AuthenticatorUser user) {
		this.user = user;
		setOwner(user.getUser());
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setFirebaseToken(String firebaseToken) {
		this.firebaseToken = firebaseToken;
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public String getModernKey() {
		return modernKey;
	}

	public void setModernKey(String modernKey) {
		this.modernKey = modernKey;
	}

	@Override
	public String getLegacyKey() {
		return legacyKey;
	}

	public void setLegacyKey(String legacyKey) {
		this.legacyKey = legacyKey;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getTotpKey() {
		return getSecretKey();
	}

	/**
	 * Sets the device type before storing the key, so a device given a TOTP key is always tagged
	 * with TOTP_AUTHENTICATOR_RESOURCE_KEY.
	 */
	public void setTotpKey(String totpKey) {
		setDeviceType(MivaRexAuthenticatorService.TOTP_AUTHENTICATOR_RESOURCE_KEY);
		setSecretKey(totpKey);
	}
}
