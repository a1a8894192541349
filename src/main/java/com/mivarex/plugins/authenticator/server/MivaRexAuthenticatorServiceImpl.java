/*
 * Builds the authenticator engine once at startup and hands it out and creates authenticator users
 * later. On startup a class-loader resource initialises Firebase, and a push service is made that
 * also caches each sign request. The engine is then built from the injected principal, device and
 * credential stores plus that push service. Any IOException during this setup leaves the engine
 * null, and getEngine then throws. Both authentication pages are registered after the try block,
 * so they are registered whether or not Firebase setup succeeded.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.app.ApplicationServiceImpl;
import com.jadaptive.api.app.StartupAware;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.cache.CacheService;
import com.jadaptive.api.db.ClassLoaderService;
import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.db.TransactionService;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticationEngine;
import com.mivarex.authenticator.server.AuthenticationEngineBuilder;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.impl.FirebasePushNotificationService;
import com.mivarex.plugins.authenticator.server.impl.MivaRexCredentialStore;
import com.mivarex.plugins.authenticator.server.impl.MivaRexDeviceStore;
import com.mivarex.plugins.authenticator.server.impl.MivaRexPrincipalStore;
import com.mivarex.plugins.authenticator.server.totp.MivarexTotpAuthenticationProvider;
import com.mivarex.plugins.authenticator.server.totp.MivarexTotpAuthenticatorPage;
import com.sshtools.common.publickey.SshKeyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MivaRexAuthenticatorServiceImpl implements MivaRexAuthenticatorService, StartupAware {
	
	private static final Logger log = LoggerFactory.getLogger(MivaRexAuthenticatorServiceImpl.class);

	/**
	 * Set only at the end of a successful onApplicationStartup. It stays null if reading the
	 * resource or initialising Firebase throws an IOException.
	 */
	AuthenticationEngine<AuthenticatorUser> engine;
	
	@Autowired
	private MivaRexPrincipalStore principalStore;
	
	@Autowired
	private MivaRexDeviceStore deviceStore;
	
	@Autowired
	private MivaRexCredentialStore credentialStore;
	
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers;
	
	@Autowired
	private AuthenticationService authenticationService; 
	
	@Autowired
	private ClassLoaderService classService; 
	
	@Autowired
	private CacheService cacheService;
	
	private FirebasePushNotificationService<AuthenticatorUser> notificationService;
	
	@Override
	public void onApplicationStartup() {
		// The stream is closed by try-with-resources once Firebase has read it. initFirebase runs
		// before the notification service and engine are created, so a failure there skips
		// building both.
		try(InputStream in = classService.getResource("mivarex-authenticator-firebase-adminsdk-qyp2i-100a79b831.json").openStream()) {
			FirebasePushNotificationService.initFirebase(in);
			// Requests are also queued for the device to collect through /request.
			notificationService = new FirebasePushNotificationService<>() {
				@Override
				public void sendSignRequest(AuthenticatorUser principal, Device device, String request) throws IOException {
					// The pending request is stored under the fingerprint of the device's modern
					// key, so a device can be matched to its request by that fingerprint. The
					// cache is created on first use.
					cacheService.getCacheOrCreate("mivarexSignRequests", String.class, String.class).put(SshKeyUtils.getFingerprint(device.getModernKey()), request);
					super.sendSignRequest(principal, device, request);
				}
			};
			engine = AuthenticationEngineBuilder
				.newBaseAuthenticationEngineBuilder(AuthenticatorUser.class)
				.withDeviceStore(deviceStore)
				.withPrincipalStore(principalStore)
				.withCredentialStore(credentialStore)
				.withPushNotificationService(notificationService)
				.build();
		}
		catch(IOException ioe) {
			// Only logged: startup continues, and callers find out later through getEngine's
			// IllegalStateException.
			log.error("Failed to initialize Firebase notifications", ioe);		
		}

		authenticationService.registerAuthenticationPage(ApplicationServiceImpl.getInstance().getBean(MivaRexAuthenticationProvider.class), 
				MivaRexAuthenticatorPage.class);
		
		authenticationService.registerAuthenticationPage(ApplicationServiceImpl.getInstance().getBean(MivarexTotpAuthenticationProvider.class), 
				MivarexTotpAuthenticatorPage.class);
	}
	
	/**
	 * Guard used by getEngine so that callers get a clear exception instead of a null engine when
	 * startup did not finish building it.
	 */
	private void assertConfiguration() {
		if(Objects.nonNull(engine))
			return;
		throw new IllegalStateException("The Firebase notification service is not available!");
	}

	@Override
	public AuthenticationEngine<AuthenticatorUser> getEngine() {
		assertConfiguration();
		return engine;
	}

	@Override
	public AuthenticatorUser createUser(User user) {
		AuthenticatorUser u = new AuthenticatorUser();
		u.setUser(user);		
		transactionService.executeTransaction( () -> { 
			// Starting value, used when no AuthenticatorUser exists yet, which is when max throws
			// ObjectNotFoundException. Otherwise the id is one above the current maximum: if the
			// highest uniqueId is 10004, the new user gets 10005.
			Long id = 10000l;
			try {
				// The maximum is read inside the same transaction as the save, so the
				// read-then-increment happens as one transactional unit.
				AuthenticatorUser max = authenticatorUsers.max(AuthenticatorUser.class, "uniqueId");
				id = max.getUniqueId() + 1;
			}
			catch(ObjectNotFoundException oe) {
			}
			// The platform user's UUID is reused as this record's UUID, which is what
			// getAuthenticatorUser relies on to find it again.
			u.setUuid(user.getUuid());
			u.setUniqueId(id);
			authenticatorUsers.saveOrUpdate(u); 
		});
		
		// The object is filled in by the transaction lambda before it is returned.
		return u;
	}
	
	@Override
	public AuthenticatorUser getAuthenticatorUser(User user) {
		return authenticatorUsers.get(user.getUuid(), AuthenticatorUser.class);
	}

}
