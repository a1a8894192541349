/*
 * Pushes sign requests through Firebase Cloud Messaging as data messages, with type sign and the
 * encoded request. initFirebase must run before the first send, because
 * FirebaseMessaging.getInstance uses the default app it creates. Sending never waits for delivery
 * and never throws for a failed push, so signPayload goes on to wait for the device either way.
 */
package com.mivarex.authenticator.server.impl;

import com.google.api.core.ApiFutureCallback;
import com.google.api.core.ApiFutures;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.Message;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.PushNotificationService;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends sign requests to the device's Firebase token as data messages.
 */
public class FirebasePushNotificationService<P extends AuthenticatorPrincipal> implements PushNotificationService<P> {

	private static final Logger log = LoggerFactory.getLogger(FirebasePushNotificationService.class);

	/**
	 * Sets up the default Firebase app from a service account file, once.
	 */
	public static synchronized void initFirebase(InputStream serviceAccount) throws IOException {
		// Only the first call reads the stream. Later calls find an app already set up and do
		// nothing, leaving their stream unread.
		if(FirebaseApp.getApps().isEmpty()) {
			FirebaseApp.initializeApp(FirebaseOptions.builder().setCredentials(GoogleCredentials.fromStream(serviceAccount)).build());
		}
	}

	/**
	 * Sends without waiting; a failed push is only logged, as the device may still collect the
	 * request itself.
	 */
	@Override
	public void sendSignRequest(P principal, Device device, String request) throws IOException {
		try {
			var sent = FirebaseMessaging.getInstance().sendAsync(Message.builder().setToken(device.getFirebaseToken())
					.putData("type", "sign").putData("request", request).build());
			// Runnable::run runs the callback on whichever thread completes the future, so no
			// executor is needed just to log.
			ApiFutures.addCallback(sent, new ApiFutureCallback<String>() {
				@Override
				public void onFailure(Throwable e) {
					log.error("Failed to push the sign request for {} to device {}", principal.getName(), device.getName(), e);
				}

				@Override
				public void onSuccess(String messageId) {
				}
			}, Runnable::run);
		} catch(RuntimeException e) {
			// Errors thrown while building or sending the message, before any future exists, are
			// logged the same way as asynchronous failures.
			log.error("Failed to push the sign request for {} to device {}", principal.getName(), device.getName(), e);
		}
	}
}
