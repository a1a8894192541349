/*
 * End-to-end tests of device registration against the running host. They cover registering during
 * sign-in, adding a second phone, refusing a wrong key or signature, creating the global key from
 * two threads at once, and how often registration may be skipped. Each test uses its own user, so
 * devices and skip counts from one test do not affect another.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jadaptive.api.app.PropertyService;
import com.jadaptive.api.encrypt.EncryptionService;
import com.jadaptive.api.stats.UsageService;
import com.jadaptive.api.user.UserService;
import com.mivarex.plugins.authenticator.server.impl.MivaRexCredentialStore;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class RegistrationTest extends HostTest {

	@Autowired
	MivaRexAuthenticatorService authenticatorService;

	@Autowired
	UserService userService;

	@Autowired
	UsageService usageService;

	@Autowired
	EncryptionService encryptionService;

	int devices(String username) throws Exception {
		// Counts through the engine's DeviceStore, so it sees exactly what registerAuthenticator
		// stored.
		return authenticatorService.getEngine().getDeviceStore().getDevices(authenticatorService.getAuthenticatorUser(userService.getUser(username))).size();
	}

	@Test
	void phoneRegistersDuringSignIn() throws Exception {
		var browser = new Browser();
		browser.signIn("bob");
		var page = Jsoup.parse(browser.text("/app/ui/authenticator-registration"));
		assertEquals("/app/api/authenticator/qr/registration", page.selectFirst("#qr").attr("src"));
		// peek reports failure before registration and success after it, which is how the test
		// sees the device arrive.
		assertEquals(false, browser.json(browser.get("/app/api/authenticator/peek")).get("success"));

		var phone = new Phone();
		var registration = browser.json(phone.register(browser, browser.get(page.selectFirst("#qr").attr("src")).body()));
		assertEquals("bob", registration.get("username"));
		// The TOTP key is 20 random bytes in Base32, which always comes to 32 characters.
		assertEquals(32, ((String) registration.get("totpKey")).length());
		// serverKey is the public half of the global key, an Ed25519 key in OpenSSH form.
		assertTrue(((String) registration.get("serverKey")).startsWith("ssh-ed25519 "));
		assertEquals(true, browser.json(browser.get("/app/api/authenticator/peek")).get("success"));
	}

	@Test
	void signedInUserAddsAnotherPhone() throws Exception {
		var browser = new Browser();
		registerDuringSignIn(browser, "carol");
		// Skipping after a registration sends the browser home.
		assertEquals("/app/ui/home", location(browser.get("/app/api/authenticator/skip")));

		// The add-device page leads through the start page to the registration page, where a
		// registered user sees Cancel instead of a skip count.
		assertEquals("/app/ui/authenticator-start", location(browser.get("/app/ui/authenticator-register-device")));
		assertEquals("/app/ui/authenticator-registration", location(browser.get("/app/ui/authenticator-start")));
		var page = Jsoup.parse(browser.text("/app/ui/authenticator-registration"));
		assertEquals("Cancel", page.selectFirst("#skipOption").text());
		assertEquals(200, new Phone().register(browser, browser.get(page.selectFirst("#qr").attr("src")).body()).statusCode());
		// The second registration adds a device rather than replacing the first.
		assertEquals(2, devices("carol"));
	}

	@Test
	void registrationIsRefusedWithoutTheUsersKeyOrSignature() throws Exception {
		var browser = new Browser();
		browser.signIn("dave");
		var phone = new Phone();
		var registrationKey = phone.scan(browser.get("/app/api/authenticator/qr/registration").body());
		var otherKey = SshKeyUtils.getOpenSSHFormattedKey(SshKeyPairGenerator.generateKeyPair("ed25519").getPublicKey());
		// A key other than the one from the QR fails the fingerprint check, and the host answers
		// with 500.
		assertEquals(500, phone.register(browser, otherKey, null).statusCode());
		// The right key with a signature over one unrelated byte fails verification.
		assertEquals(500, phone.register(browser, registrationKey, phone.sign(new byte[] { 1 })).statusCode());
		// Neither refused attempt left a device behind.
		assertEquals(0, devices("dave"));
	}

	@Test
	void phonesRegisteringAtOnceGetTheSameServerKey() throws Exception {
		// Built by hand, with its dependencies set by reflection, so both threads share this one
		// store rather than the host's bean.
		var store = new MivaRexCredentialStore();
		ReflectionTestUtils.setField(store, "propertyService", new PropertyService());
		ReflectionTestUtils.setField(store, "encryptionService", encryptionService);
		// The barrier of 2 releases both threads together, so both ask for the global key at the
		// same moment.
		var start = new CyclicBarrier(2);
		var keys = new CompletableFuture[2];
		for(int i = 0; i < keys.length; i++) {
			keys[i] = CompletableFuture.supplyAsync(() -> {
				try {
					start.await();
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
				return store.getGlobalPrivateKey(null);
			});
		}
		// Both threads see one key, and a later call returns it too, so only one key was kept.
		assertEquals(keys[0].get(), keys[1].get());
		assertEquals(keys[0].get(), store.getGlobalPrivateKey(null));
		// Parsing with the stored passphrase throws if the key and passphrase do not belong
		// together.
		SshKeyUtils.getPrivateKey((String) keys[0].get(), store.getGlobalPrivateKeyPassphrase(null));
	}

	Element skipOption(Browser browser) throws Exception {
		return Jsoup.parse(browser.text("/app/ui/authenticator-registration")).selectFirst("#skipOption");
	}

	@Test
	void skipsAreCountedUntilNoneAreLeft() throws Exception {
		var browser = new Browser();
		browser.signIn("erin");
		// Five skips are allowed; after one is used, a new sign-in shows four left.
		assertEquals("Skip for now (5 left)", skipOption(browser).text());
		assertEquals("/app/ui/home", location(browser.get("/app/api/authenticator/skip")));

		browser = new Browser();
		browser.signIn("erin");
		assertEquals("Skip for now (4 left)", skipOption(browser).text());
		// Logs the remaining four skips at once, making 1 + 4 = 5, so the next page offers no
		// skip.
		usageService.log(4, MivaRexAuthenticatorPage.SKIP_USAGE, userService.getUser("erin").getUuid());
		assertNull(skipOption(browser));
	}

	@Test
	void skipIsNotOfferedWhenTheSettingForbidsIt() throws Exception {
		// With allowSkip set to false, the option is missing even for a user with no skips used.
		withSetting("host.singleton.authenticatorConfiguration.allowSkip", "false", () -> {
			var browser = new Browser();
			browser.signIn("frank");
			assertNull(skipOption(browser));
		});
	}
}
