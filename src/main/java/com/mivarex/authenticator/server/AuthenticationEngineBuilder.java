/*
 * Collects the four collaborators of AuthenticationEngine through chained setters and passes them
 * to its constructor in build. Any collaborator left unset reaches the engine as null.
 */
package com.mivarex.authenticator.server;

public class AuthenticationEngineBuilder<P extends AuthenticatorPrincipal> {

	private DeviceStore<P> deviceStore;
	private PrincipalStore<P> principalStore;
	private CredentialStore<P> credentialStore;
	private PushNotificationService<P> pushNotificationService;

	/**
	 * Takes the principal class so a caller can fix P without writing a type argument. Each call
	 * returns a fresh, empty builder.
	 */
	public static <P extends AuthenticatorPrincipal> AuthenticationEngineBuilder<P> newBaseAuthenticationEngineBuilder(Class<P> principalType) {
		return new AuthenticationEngineBuilder<>();
	}

	public AuthenticationEngineBuilder<P> withDeviceStore(DeviceStore<P> deviceStore) {
		this.deviceStore = deviceStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withPrincipalStore(PrincipalStore<P> principalStore) {
		this.principalStore = principalStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withCredentialStore(CredentialStore<P> credentialStore) {
		this.credentialStore = credentialStore;
		return this;
	}

	public AuthenticationEngineBuilder<P> withPushNotificationService(PushNotificationService<P> pushNotificationService) {
		this.pushNotificationService = pushNotificationService;
		return this;
	}

	/**
	 * Each build makes a new engine, so engines built from one builder keep separate pending maps.
	 */
	public AuthenticationEngine<P> build() {
		return new AuthenticationEngine<>(deviceStore, principalStore, credentialStore, pushNotificationService);
	}
}
