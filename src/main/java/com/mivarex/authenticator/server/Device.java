/*
 * Mutable device record the engine fills after registration and saves through
 * DeviceStore.updateDevice. The engine finds devices by the fingerprint of getModernKey.
 */
package com.mivarex.authenticator.server;

/**
 * A registered phone: its keys, its Firebase token and its TOTP key.
 */
public interface Device {

	Long getId();

	AuthenticatorPrincipal getUser();

	String getName();

	void setName(String name);

	String getModernKey();

	void setModernKey(String modernKey);

	String getLegacyKey();

	void setLegacyKey(String legacyKey);

	String getFirebaseToken();

	void setFirebaseToken(String firebaseToken);

	void setTotpKey(String totpKey);
}
