/*
 * Immutable result of AuthenticationEngine.registerAuthenticator. It holds the principal's name,
 * the new device id, the Base32 TOTP key and the OpenSSH public form of the principal's global
 * key.
 */
package com.mivarex.authenticator.server;

/**
 * The answer to a device registration, sent to the phone as JSON.
 */
public class Registration {

	private final String username;
	private final Long deviceId;
	private final String totpKey;
	private final String serverKey;

	public Registration(String username, Long deviceId, String totpKey, String serverKey) {
		this.username = username;
		this.deviceId = deviceId;
		this.totpKey = totpKey;
		this.serverKey = serverKey;
	}

	public String getUsername() {
		return username;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public String getTotpKey() {
		return totpKey;
	}

	public String getServerKey() {
		return serverKey;
	}
}
