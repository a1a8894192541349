// Stand-in for the JADAPTIVE TOTP plug-in's device: a Base32 secret key of one device type.
package com.jadaptive.plugins.totp;

import com.jadaptive.api.auth.AuthenticationDevice;

public abstract class TotpAuthenticationDevice extends AuthenticationDevice {

	private static final long serialVersionUID = 1L;

	private String deviceType;

	private String secretKey;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
