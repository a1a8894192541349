/*
 * Covers what a registered phone does after enrolment. It deletes itself, with a stale proof
 * refused first, and it refreshes its push token, which a phone with the same principal but other
 * keys cannot do. It also checks the authorized-keys listing for two phones and for an unknown
 * user. The last test calls the engine's verifyDevice directly to show which proofs are accepted.
 * device reads the stored device straight from the engine's store, so the tests can see the token
 * the server actually saved.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jadaptive.api.user.UserService;
import com.sshtools.common.publickey.SshKeyUtils;

import java.util.List;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class UpkeepTest extends HostTest {

	@Autowired
	MivaRexAuthenticatorService authenticatorService;

	@Autowired
	UserService userService;

	AuthenticatorDevice device(String username) throws Exception {
		// Takes the user's first stored device; get(0) throws if the user has none.
		return (AuthenticatorDevice) authenticatorService.getEngine().getDeviceStore().getDevices(authenticatorService.getAuthenticatorUser(userService.getUser(username))).get(0);
	}

	@Test
	void phoneDeletesItself() throws Exception {
		var browser = new Browser();
		var phone = registerDuringSignIn(browser, "ivan");
		// 600000 ms makes the proof ten minutes old, and the server refuses it with "Unverified",
		// leaving the device in place, as the next peek shows.
		var refused = browser.json(browser.post("/app/api/authenticator/delete", phone.proof(System.currentTimeMillis() - 600000)));
		assertEquals("Unverified", refused.get("message"));
		assertEquals(true, browser.json(browser.get("/app/api/authenticator/peek")).get("success"));

		assertEquals(true, browser.json(browser.post("/app/api/authenticator/delete", phone.proof(System.currentTimeMillis()))).get("success"));
		assertEquals(false, browser.json(browser.get("/app/api/authenticator/peek")).get("success"));
		// Skipping after the delete lets the home page load, where the authenticator now shows as
		// not enrolled.
		browser.get("/app/api/authenticator/skip");
		assertTrue(Jsoup.parse(browser.text("/app/ui/home")).selectFirst("#mivarexAuthenticator").text().contains("not enrolled"));
	}

	@Test
	void phoneRefreshesItsToken() throws Exception {
		var browser = new Browser();
		var phone = registerDuringSignIn(browser, "judy");
		var stranger = new Phone();
		// The stranger claims the real phone's principal but signs with its own keys, so its
		// refresh is refused and the stored token stays token-1.
		stranger.principalId = phone.principalId;
		assertEquals(false, browser.json(browser.post("/app/api/authenticator/refreshToken", stranger.proof(System.currentTimeMillis(), "token", "token-3"))).get("success"));
		assertEquals("token-1", device("judy").getFirebaseToken());
		assertEquals(true, browser.json(browser.post("/app/api/authenticator/refreshToken", phone.proof(System.currentTimeMillis(), "token", "token-2"))).get("success"));
		assertEquals("token-2", device("judy").getFirebaseToken());
	}

	@Test
	void authorizedKeysListEachPhonesKeys() throws Exception {
		var browser = new Browser();
		var first = registerDuringSignIn(browser, "mallory");
		var second = new Phone();
		second.register(browser, browser.get("/app/api/authenticator/qr/registration").body());
		var keys = browser.text("/app/api/authenticator/authorizedKeys/mallory").split("\r\n");
		assertEquals("# Device keys for user mallory", keys[0]);
		// Two phones with a modern and a legacy key each give four key lines, plus the header,
		// split on CRLF, for five.
		assertEquals(5, keys.length);
		for(var phone : new Phone[] { first, second }) {
			assertTrue(List.of(keys).contains(SshKeyUtils.getOpenSSHFormattedKey(phone.modern.getPublicKey()).trim()));
			assertTrue(List.of(keys).contains(SshKeyUtils.getOpenSSHFormattedKey(phone.legacy.getPublicKey()).trim()));
		}
		assertEquals("# No keys for user nobody", browser.text("/app/api/authenticator/authorizedKeys/nobody"));
	}

	@Test
	void proofIsRefusedForAnUnknownKeyABadSignatureOrAnotherTime() throws Exception {
		var phone = registerDuringSignIn(new Browser(), "oscar");
		var user = authenticatorService.getAuthenticatorUser(userService.getUser("oscar"));
		var engine = authenticatorService.getEngine();
		var now = System.currentTimeMillis();
		var stranger = new Phone();
		stranger.principalId = phone.principalId;
		var proof = stranger.proof(now);
		assertTrue(engine.verifyDevice(user, now, proof[1], proof[7]).isEmpty());
		assertTrue(engine.verifyDevice(user, now, phone.fingerprint(), proof[7]).isEmpty());
		// A real proof stamped 301 s ahead is refused even when that same time is passed in, while
		// the next one, stamped now, is accepted.
		proof = phone.proof(now + 301000);
		assertTrue(engine.verifyDevice(user, now + 301000, phone.fingerprint(), proof[7]).isEmpty());
		proof = phone.proof(now);
		assertTrue(engine.verifyDevice(user, now, phone.fingerprint(), proof[7]).isPresent());
	}
}
