/*
 * Shared base for tests that start the whole host on a random port with a fixed list of users, all
 * with the password pw. Browser speaks HTTP with a cookie jar, and Phone holds device keys and
 * builds the same signed records the engine verifies. registerDuringSignIn chains the two into the
 * common setup. withSetting overrides one host setting for a single block of work.
 */
package com.mivarex.plugins.authenticator.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jadaptive.app.Host;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Runs the tests against the started host: a browser that keeps its cookies and follows no
 * redirects, and a phone with its own keys.
 */
@SpringBootTest(classes = Host.class, webEnvironment = WebEnvironment.RANDOM_PORT, properties = "host.users=alice:pw,bob:pw,carol:pw,dave:pw,erin:pw,frank:pw,grace:pw,heidi:pw,ivan:pw,judy:pw,mallory:pw,oscar:pw,peggy:pw")
abstract class HostTest {

	/**
	 * Filled by Spring with the random port; every request URL is built from it.
	 */
	@LocalServerPort
	int port;

	@Autowired
	ConfigurableEnvironment settings;

	interface Work {
		void run() throws Exception;
	}

	/**
	 * Runs the work with one more setting of the host.
	 */
	void withSetting(String name, String value, Work work) throws Exception {
		// addFirst gives this source precedence over the others. The setting name is both the
		// source name and its key, so remove finds it again.
		settings.getPropertySources().addFirst(new MapPropertySource(name, Map.of(name, value)));
		try {
			work.run();
		} finally {
			// Removed even when the work fails, so one test's setting does not leak into the next.
			settings.getPropertySources().remove(name);
		}
	}

	class Browser {

		/**
		 * The CookieManager keeps the sign-in session across calls. HttpClient follows no
		 * redirects by default, so tests read Location headers themselves.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<byte[]> get(String path) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), BodyHandlers.ofByteArray());
		}

		HttpResponse<byte[]> post(String path, String... form) throws Exception {
			var body = new StringBuilder();
			// form holds name and value pairs, and only the values are URL-encoded. An odd count
			// fails at form[i + 1].
			for(int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
			}
			return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(BodyPublishers.ofString(body.toString())).build(), BodyHandlers.ofByteArray());
		}

		String text(String path) throws Exception {
			return new String(get(path).body(), StandardCharsets.UTF_8);
		}

		Map<?, ?> json(HttpResponse<byte[]> response) throws Exception {
			// Reads the body as a generic JSON map; a body that is not JSON throws.
			return new ObjectMapper().readValue(response.body(), Map.class);
		}

		/**
		 * Signs in with the password and returns where the host sends the browser next.
		 */
		String signIn(String username) throws Exception {
			// Every configured user has the password pw, so only the name varies. The result is
			// null when the response has no Location header.
			return location(post("/app/ui/login", "username", username, "password", "pw"));
		}
	}

	static String location(HttpResponse<?> response) {
		// Strips the scheme, host and port, so an absolute redirect to the test server compares as
		// its path alone.
		return response.headers().firstValue("Location").map(l -> l.replaceFirst("^http://localhost:\\d+", "")).orElse(null);
	}

	/**
	 * Writes records in the engine's layout: Long fields as 64-bit values, and everything else
	 * cast to String. Any other type fails with ClassCastException.
	 */
	static byte[] record(Object... fields) throws Exception {
		try(var writer = new ByteArrayWriter()) {
			for(var field : fields) {
				if(field instanceof Long l) {
					writer.writeUINT64(l);
				} else {
					writer.writeString((String) field);
				}
			}
			return writer.toByteArray();
		}
	}

	static class Phone {

		final SshKeyPair modern;
		final SshKeyPair legacy;
		String principalId;

		Phone() throws Exception {
			// modern must be Ed25519, since the engine verifies with that algorithm; legacy is
			// only sent along and stored.
			modern = SshKeyPairGenerator.generateKeyPair("ed25519");
			legacy = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
		}

		String fingerprint() {
			// The engine finds the device by this fingerprint of the modern key.
			return SshKeyUtils.getFingerprint(modern.getPublicKey());
		}

		String sign(byte[] data) throws Exception {
			// Standard Base64, the encoding the engine's verification decodes.
			return Base64.getEncoder().encodeToString(modern.getPrivateKey().sign(data));
		}

		/**
		 * Scans the QR: keeps the principal and returns the registration key.
		 */
		String scan(byte[] qrPng) throws Exception {
			// PURE_BARCODE tells the reader the image holds only the code, which fits the
			// generated PNG.
			var qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(qrPng))))),
					Map.of(DecodeHintType.PURE_BARCODE, true));
			// The QR text is Base64 of the generateRegistrationQR record. The base URL and name
			// are skipped, and the principal UUID is kept for later records.
			try(var reader = new ByteArrayReader(Base64.getDecoder().decode(qr.getText()))) {
				reader.readString();
				principalId = reader.readString();
				reader.readString();
				return reader.readString();
			}
		}

		HttpResponse<byte[]> register(Browser browser, byte[] qrPng) throws Exception {
			// Passing null makes the other overload sign the genuine record.
			return register(browser, scan(qrPng), null);
		}

		HttpResponse<byte[]> register(Browser browser, String registrationKey, String signature) throws Exception {
			// Modern key first, then the legacy key, joined by one newline: the form
			// registerAuthenticator splits.
			var publicKey = SshKeyUtils.getOpenSSHFormattedKey(modern.getPublicKey()) + "\n" + SshKeyUtils.getOpenSSHFormattedKey(legacy.getPublicKey());
			// The signature covers principalId, registrationKey and publicKey in that order, the
			// record registerAuthenticator rebuilds. Passing a signature of your own lets a test
			// send a wrong one.
			return browser.post("/app/api/authenticator/register", "principalId", principalId, "deviceToken", "token-1", "deviceInformation", "Test phone",
					"registrationKey", registrationKey, "publicKey", publicKey, "signature",
					signature != null ? signature : sign(record(principalId, registrationKey, publicKey)));
		}

		/**
		 * The form fields that prove this device, signed at the given time.
		 */
		String[] proof(long timestamp, String... more) throws Exception {
			// The timestamp is signed as a Long, so it goes out as a 64-bit field. It must be
			// within five minutes of the host clock for verifyDevice to accept it.
			var fields = new String[] { "fingerprint", fingerprint(), "uuid", principalId, "timestamp", String.valueOf(timestamp),
					"signature", sign(record(principalId, fingerprint(), timestamp)) };
			// Extra name and value pairs go after the eight proof fields; for example, two more
			// strings give a 10-element array.
			var all = Arrays.copyOf(fields, fields.length + more.length);
			System.arraycopy(more, 0, all, fields.length, more.length);
			return all;
		}
	}

	/**
	 * Signs in with the password and registers a phone through the sign-in's QR.
	 */
	Phone registerDuringSignIn(Browser browser, String username) throws Exception {
		// The QR is fetched in the same signed-in session that this call opens.
		browser.signIn(username);
		var phone = new Phone();
		var registered = phone.register(browser, browser.get("/app/api/authenticator/qr/registration").body());
		// A failed registration stops the setup, with the host's response body as the message,
		// instead of letting a test run without a device.
		if(registered.statusCode() != 200) {
			throw new IllegalStateException(new String(registered.body()));
		}
		return phone;
	}
}
