/*
 * Exercises the push sign-in through the web pages, with one client acting as the browser and
 * another as the phone. webSignIn signs the user in with a password and posts the start page's
 * form to signPayload on another thread. Meanwhile the phone client polls until it collects the
 * sign request, reads the request id and payload out of it, and hands them to an Answer. The
 * browser's reply then fills the page's redirect URL, and the location that URL leads to is
 * returned. The tests vary only the Answer, or call the endpoints directly, to reach approval,
 * rejection, a bad signature, a bad request id and an unknown device.
 */
package com.mivarex.plugins.authenticator.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sshtools.common.util.ByteArrayReader;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class SignInTest extends HostTest {

	/**
	 * The phone's reply to a collected sign request: device is the phone's own client, requestId
	 * names the request, and payload is the bytes the server asks it to sign.
	 */
	interface Answer {
		void answer(Browser phone, String requestId, byte[] payload) throws Exception;
	}

	/**
	 * Signs in with the password, has the page's form posted to /signPayload, lets the phone
	 * collect and answer the request, then follows the response to /process.
	 */
	String webSignIn(Browser browser, String username, Phone phone, Answer answer) throws Exception {
		browser.signIn(username);
		// A first visit to the start page redirects, and following that redirect must lead back to
		// the start page before its form is read.
		assertEquals("/app/ui/authenticator-start", location(browser.get(location(browser.get("/app/ui/authenticator-start")))));
		var page = Jsoup.parse(browser.text("/app/ui/authenticator-start"));
		// The form is flattened into alternating name and value entries for post's varargs; a
		// select contributes its first option's value, not whichever one is marked selected.
		var form = new ArrayList<String>();
		for(var input : page.select("input[name], select")) {
			form.add(input.attr("name"));
			form.add(input.is("select") ? input.selectFirst("option").val() : input.val());
		}
		// The post runs asynchronously so the phone's side below can proceed while it is
		// outstanding; its result is only awaited after the answer has been sent.
		var response = CompletableFuture.supplyAsync(() -> {
			try {
				return browser.json(browser.post("/app/api/authenticator/signPayload", form.toArray(new String[0])));
			} catch(Exception e) {
				// Supplier cannot throw checked exceptions, so a failure is wrapped here and
				// surfaces from response.get as an ExecutionException.
				throw new IllegalStateException(e);
			}
		});

		var device = new Browser();
		Map<?, ?> collected = Map.of();
		// Polls up to 50 times at 100 ms (about 5 s) until the request endpoint reports success,
		// each time with a proof stamped with the current time; if nothing arrives, the loop ends
		// and the type assertion fails.
		for(int tries = 0; tries < 50 && !Boolean.TRUE.equals(collected.get("success")); tries++) {
			Thread.sleep(100);
			collected = device.json(device.post("/app/api/authenticator/request", phone.proof(System.currentTimeMillis())));
		}
		assertEquals("sign", collected.get("type"));
		// The request is URL-safe base64 of length-prefixed fields: the id comes first, then five
		// strings and an int are skipped to reach the payload to sign.
		try(var request = new ByteArrayReader(Base64.getUrlDecoder().decode((String) collected.get("request")))) {
			var requestId = request.readString();
			for(int i = 0; i < 5; i++) {
				request.readString();
			}
			request.readInt();
			answer.answer(device, requestId, request.readBinaryString());
		}
		// Waits at most 30 s for signPayload; its "response" value replaces {response} in the
		// page's hidden redirectURL. The tests expect that URL to lead to the complete page on
		// approval and back to the start page on failure.
		var status = response.get(30, TimeUnit.SECONDS);
		return location(browser.get(page.selectFirst("#redirectURL").val().replace("{response}", (String) status.get("response"))));
	}

	/**
	 * Returns the text of the first .feedback element on the page; a page without one throws
	 * NullPointerException.
	 */
	String feedback(Browser browser, String path) throws Exception {
		return Jsoup.parse(browser.text(path)).selectFirst(".feedback").text();
	}

	@Test
	void phoneApprovesTheWebSignIn() throws Exception {
		var phone = registerDuringSignIn(new Browser(), "grace");
		var browser = new Browser();
		assertEquals("/app/ui/mivarex-authenticator-complete", webSignIn(browser, "grace", phone, (device, requestId, payload) ->
				device.post("/app/api/authenticator/acceptSignature", "uuid", requestId, "signature", phone.sign(payload))));
		assertEquals("/app/ui/home", location(browser.get("/app/ui/mivarex-authenticator-complete")));
		assertEquals("grace", Jsoup.parse(browser.text("/app/ui/home")).selectFirst("#user").text());
		// Once the sign-in has completed, a fresh poll by the phone finds no request waiting.
		assertEquals(false, browser.json(browser.post("/app/api/authenticator/request", phone.proof(System.currentTimeMillis()))).get("success"));
	}

	@Test
	void failedSignInsAreRefused() throws Exception {
		var phone = registerDuringSignIn(new Browser(), "heidi");
		var browser = new Browser();
		assertEquals("/app/ui/authenticator-start", webSignIn(browser, "heidi", phone, (device, requestId, payload) ->
				device.post("/app/api/authenticator/rejectSignature", "uuid", requestId, "reason", "1")));
		assertEquals("The sign request was rejected on the device (reason 1)", feedback(browser, "/app/ui/authenticator-start"));

		browser = new Browser();
		assertEquals("/app/ui/authenticator-start", webSignIn(browser, "heidi", phone, (device, requestId, payload) ->
				device.post("/app/api/authenticator/sign", "uuid", requestId, "signature", phone.sign(new byte[] { 1 }))));
		assertEquals("The signature from your phone is not valid.", feedback(browser, "/app/ui/authenticator-start"));

		// AAAA is a request id that no sign-in issued; fetching it leads to the error page.
		assertEquals("/app/ui/error", location(browser.get("/app/api/authenticator/sign/AAAA")));
		assertEquals("The sign request is not valid", feedback(browser, "/app/ui/error"));

		// Posting straight to signPayload with a fingerprint no device has fails at once with a
		// message, without any phone taking part.
		var status = browser.json(browser.post("/app/api/authenticator/signPayload", "username", "heidi", "fingerprint", "SHA256:none", "remoteName", "ssh", "payload", "AAAA"));
		assertEquals(false, status.get("success"));
		assertEquals("Unknown device SHA256:none", status.get("message"));
	}
}
