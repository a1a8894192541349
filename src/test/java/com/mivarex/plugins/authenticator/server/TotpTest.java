/*
 * Checks the TOTP sign-in page. code computes, in the test itself, the code that the registered
 * key gives now; one test submits a wrong code and then that correct code, and another shows that
 * a user without a phone is redirected to registration.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class TotpTest extends HostTest {

	/**
	 * The code the phone shows now for its TOTP key (RFC 6238, HMAC-SHA1, 30 s).
	 */
	static String code(String totpKey) throws Exception {
		var mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(totpKey), "HmacSHA1"));
		// The counter is the number of whole 30 s steps since the epoch, written as an 8-byte
		// big-endian long and passed through HMAC-SHA1.
		var hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// The low four bits of the last hash byte give an offset from 0 to 15. The 4 bytes
		// starting there are read as an int, the sign bit is masked off, and the value is reduced
		// mod 1000000 and zero-padded, so 4021 becomes "004021".
		return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000);
	}

	@Test
	void codeSignsIn() throws Exception {
		var registering = new Browser();
		registering.signIn("peggy");
		// The registration reply is kept because it carries the totpKey shared with the phone.
		var registration = registering.json(new Phone().register(registering, registering.get("/app/api/authenticator/qr/registration").body()));

		var browser = new Browser();
		browser.signIn("peggy");
		assertEquals(200, browser.get("/app/ui/mivarex-authenticator").statusCode());
		// Seven digits can never match a six-digit code, so this submission is always refused.
		var wrong = Jsoup.parse(new String(browser.post("/app/ui/mivarex-authenticator", "code", "1234567").body()));
		assertEquals("The code is not valid.", wrong.selectFirst(".feedback").text());
		assertEquals("/app/ui/home", location(browser.post("/app/ui/mivarex-authenticator", "code", code((String) registration.get("totpKey")))));
		assertEquals("peggy", Jsoup.parse(browser.text("/app/ui/home")).selectFirst("#user").text());
	}

	@Test
	void userWithoutPhoneIsSentToRegistration() throws Exception {
		var browser = new Browser();
		browser.signIn("alice");
		assertEquals("/app/ui/authenticator-registration", location(browser.get("/app/ui/mivarex-authenticator")));
	}
}
