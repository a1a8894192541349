/*
 * Delivers one sign request, already signed and URL-safe Base64 encoded, to one device of the
 * principal.
 */
package com.mivarex.authenticator.server;

import java.io.IOException;

public interface PushNotificationService<P extends AuthenticatorPrincipal> {

	void sendSignRequest(P principal, Device device, String request) throws IOException;
}
