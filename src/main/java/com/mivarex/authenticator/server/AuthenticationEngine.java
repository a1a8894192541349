/*
 * Runs the server side of a phone authenticator. A QR record hands the phone a fresh registration
 * key. The phone proves its Ed25519 modern key by signing over that key, and later calls prove the
 * device with a signed timestamp. A sign request is pushed to the device, and the calling thread
 * blocks on a future in the pending map. accept or reject completes that future from another
 * thread, under the same request id. Keys and devices live in the injected stores; the engine
 * itself keeps only that map.
 */
package com.mivarex.authenticator.server;

import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayReader;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base32;

/**
 * Registers phones, verifies their proofs and has them sign payloads. Every record is a sequence of
 * ByteArrayWriter fields; every device signature is Ed25519 by the device's modern key, in Base64.
 */
public class AuthenticationEngine<P extends AuthenticatorPrincipal> {

	/**
	 * Allowed gap either way between the device's timestamp and this clock: 300000 ms. A gap of
	 * exactly this much still passes in verifyDevice.
	 */
	static final long MAX_CLOCK_SKEW = TimeUnit.MINUTES.toMillis(5);
	/**
	 * How long signPayload blocks on the device's answer before answer.get throws
	 * TimeoutException.
	 */
	static final long SIGN_TIMEOUT_MINUTES = 2;

	private final DeviceStore<P> deviceStore;
	private final PrincipalStore<P> principalStore;
	private final CredentialStore<P> credentialStore;
	private final PushNotificationService<P> pushNotificationService;
	// Sign requests waiting for the device: the signature bytes on accept, the reason on reject
	private final Map<String, CompletableFuture<Object>> pending = new ConcurrentHashMap<>();

	/**
	 * Package-private, so AuthenticationEngineBuilder is the way in; nothing here checks the
	 * stores for null.
	 */
	AuthenticationEngine(DeviceStore<P> deviceStore, PrincipalStore<P> principalStore, CredentialStore<P> credentialStore, PushNotificationService<P> pushNotificationService) {
		this.deviceStore = deviceStore;
		this.principalStore = principalStore;
		this.credentialStore = credentialStore;
		this.pushNotificationService = pushNotificationService;
	}

	public DeviceStore<P> getDeviceStore() {
		return deviceStore;
	}

	public PrincipalStore<P> getPrinicpalStore() {
		return principalStore;
	}

	/**
	 * Makes a new registration key for the principal and returns the record the QR carries:
	 * baseURL, principal UUID, principal name and the registration key's OpenSSH public key.
	 */
	public byte[] generateRegistrationQR(String baseURL, P principal) throws IOException {
		// The key pair is made and handed to the store before any field is written.
		// registerAuthenticator later compares the phone's key against whatever the store then
		// holds.
		try(var writer = new ByteArrayWriter()) {
			var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
			// Stored in OpenSSH private key format with a null passphrase and the principal's name
			// as comment. registerAuthenticator reads it back as UTF-8 with a null passphrase.
			credentialStore.setRegistrationPrivateKey(principal, SshPrivateKeyFileFactory.create(pair, null, principal.getName(), SshPrivateKeyFileFactory.OPENSSH_FORMAT).getFormattedKey());
			writer.writeString(baseURL);
			writer.writeString(principal.getUUID());
			writer.writeString(principal.getName());
			writer.writeString(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
			return writer.toByteArray();
		} catch(SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * publicKey holds the device's modern key, a newline, then its legacy key; signature is over
	 * principalId, registrationKey and publicKey.
	 */
	public Registration registerAuthenticator(P principal, String deviceToken, String deviceInformation, String registrationKey, String publicKey, String signature) throws IOException, InvalidCredentialsException {
		// The stored registration key is parsed again. Its public half must match, by fingerprint,
		// the key the phone read from the QR.
		var registrationPair = parsePrivateKey(new String(credentialStore.getRegistrationPrivateKey(principal), StandardCharsets.UTF_8), null);
		if(!SshKeyUtils.getFingerprint(registrationPair.getPublicKey()).equals(SshKeyUtils.getFingerprint(registrationKey))) {
			throw new InvalidCredentialsException("The registration key is not valid");
		}
		// Splits the modern key from the legacy key. Any count but two is refused below before
		// keys[0] is used, because the || stops at the length test.
		var keys = publicKey.split("\n");
		// The signed record uses publicKey exactly as posted, both keys and the newline, so the
		// phone must sign the same text it sends.
		try(var signed = new ByteArrayWriter()) {
			signed.writeString(principal.getUUID());
			signed.writeString(registrationKey);
			signed.writeString(publicKey);
			// Only the modern key is verified; the legacy key is stored but takes no part in the
			// proof.
			if(keys.length != 2 || !verified(keys[0], signed.toByteArray(), signature)) {
				throw new InvalidCredentialsException("The registration signature is not valid");
			}
		}
		// 20 random bytes are 160 bits, which Base32 writes as exactly 32 characters with no
		// padding.
		var secret = new byte[20];
		new SecureRandom().nextBytes(secret);
		var totpKey = new Base32().encodeToString(secret);
		// The device record is created only after both checks pass, so a refused registration
		// creates nothing.
		var device = deviceStore.newDevice(UUID.randomUUID().toString(), principal);
		device.setName(deviceInformation);
		// Trimmed before storage, so whitespace around either line, such as a carriage return left
		// by the split, is not kept.
		device.setModernKey(keys[0].trim());
		device.setLegacyKey(keys[1].trim());
		device.setFirebaseToken(deviceToken);
		device.setTotpKey(totpKey);
		deviceStore.updateDevice(device);
		// serverKey is the public half of the principal's global key. That same key signs every
		// request in signPayload, so the phone can check those requests.
		return new Registration(principal.getName(), device.getId(), totpKey,
				SshKeyUtils.getOpenSSHFormattedKey(getGlobalKey(principal).getPublicKey()));
	}

	/**
	 * The device whose modern key has this fingerprint, when its signature over uuid, fingerprint and
	 * timestamp is good and the timestamp is within 5 minutes of this clock.
	 */
	public Optional<Device> verifyDevice(P principal, long timestamp, String fingerprint, String signature) throws IOException {
		// The fingerprint only picks the device; the signature check below is what proves it.
		var device = getDevice(principal, fingerprint);
		// Example: at 1000000 ms, a timestamp of 700000 differs by exactly 300000 and passes,
		// while 699999 is refused. An unknown fingerprint returns empty without any signature
		// check.
		if(device.isEmpty() || Math.abs(System.currentTimeMillis() - timestamp) > MAX_CLOCK_SKEW) {
			return Optional.empty();
		}
		try(var signed = new ByteArrayWriter()) {
			signed.writeString(principal.getUUID());
			signed.writeString(fingerprint);
			// The timestamp is signed as a 64-bit field, matching the record the phone builds with
			// writeUINT64.
			signed.writeUINT64(timestamp);
			return verified(device.get().getModernKey(), signed.toByteArray(), signature) ? device : Optional.empty();
		}
	}

	/**
	 * Swaps the push token only after the same proof verifyDevice requires. A failed proof throws
	 * and leaves the stored token as it was.
	 */
	public void refreshToken(P principal, long timestamp, String fingerprint, String signature, String token) throws IOException, InvalidCredentialsException {
		var device = verifyDevice(principal, timestamp, fingerprint, signature).orElseThrow(() -> new InvalidCredentialsException("The device could not be verified"));
		device.setFirebaseToken(token);
		deviceStore.updateDevice(device);
	}

	/**
	 * Pushes a sign request for the payload (URL-safe Base64) to the device and waits up to 2 minutes
	 * for its answer. Returns, as URL-safe Base64, true, username, fingerprint, flags and the
	 * signature, or false and a message when the device rejects.
	 */
	public String signPayload(String username, String fingerprint, String remoteName, Optional<String> remoteAddress, Optional<String> text, Optional<String> authorizeText, Optional<Integer> flags, String payload)
			throws IOException, InvalidCredentialsException, InterruptedException, ExecutionException, TimeoutException {
		// An unknown user or an unknown fingerprint both throw InvalidCredentialsException before
		// anything is pushed or added to the pending map.
		var principal = principalStore.getByName(username).orElseThrow(() -> new InvalidCredentialsException("Invalid credentials"));
		var device = getDevice(principal, fingerprint).orElseThrow(() -> new InvalidCredentialsException("Unknown device " + fingerprint));
		var requestId = UUID.randomUUID().toString();
		var answer = new CompletableFuture<Object>();
		// Added before the push, so an answer that arrives before answer.get starts waiting still
		// completes this future.
		pending.put(requestId, answer);
		try(var request = new ByteArrayWriter(); var response = new ByteArrayWriter()) {
			request.writeString(requestId);
			request.writeString(username);
			request.writeString(remoteName);
			// Absent optionals are written as empty strings and flags as 0, so the record always
			// has the same field count.
			request.writeString(remoteAddress.orElse(""));
			request.writeString(text.orElse(""));
			request.writeString(authorizeText.orElse(""));
			request.writeInt(flags.orElse(0));
			// The payload arrives as URL-safe Base64 and is decoded here, so the device receives
			// the raw bytes.
			request.writeBinaryString(Base64.getUrlDecoder().decode(payload));
			// The global key signs every field written so far, and that signature is appended as
			// the last field. The device can check it against the serverKey from Registration.
			request.writeBinaryString(getGlobalKey(principal).getPrivateKey().sign(request.toByteArray()));
			pushNotificationService.sendSignRequest(principal, device, Base64.getUrlEncoder().encodeToString(request.toByteArray()));

			// Blocks the calling thread. After two minutes it throws TimeoutException, and the
			// finally drops the entry, so a later accept or reject for this id is ignored.
			var result = answer.get(SIGN_TIMEOUT_MINUTES, TimeUnit.MINUTES);
			// accept completes the future with byte[] and reject with the Integer reason, so the
			// result's type tells which one answered.
			if(result instanceof byte[] signature) {
				response.writeBoolean(true);
				response.writeString(username);
				response.writeString(fingerprint);
				response.writeInt(flags.orElse(0));
				response.writeBinaryString(signature);
			} else {
				response.writeBoolean(false);
				// A reject with a null reason also lands here, and %s formats it as null.
				response.writeString(String.format("The sign request was rejected on the device (reason %s)", result));
			}
			return Base64.getUrlEncoder().encodeToString(response.toByteArray());
		} finally {
			// Runs on success, rejection, timeout or interruption alike, so finished requests
			// never stay in the map.
			pending.remove(requestId);
		}
	}

	public void accept(String requestId, String signature) {
		// The signature arrives in standard Base64, unlike the URL-safe payloads. A malformed
		// string throws IllegalArgumentException to the caller.
		answer(requestId, Base64.getDecoder().decode(signature));
	}

	public void reject(String requestId, Integer reason) {
		answer(requestId, reason);
	}

	/**
	 * Reads a web sign-in payload: user name, text, remote name, authorize text, a further text,
	 * flags, a 4-byte nonce, the redirect URL and 16 random bytes.
	 */
	public SigningRequest parse(String request) throws InvalidCredentialsException {
		String username;
		// Fields are read in the order the comment lists. A truncated record or bad Base64 raises
		// an exception, and the catch turns it into the generic refusal.
		try(var reader = new ByteArrayReader(Base64.getUrlDecoder().decode(request))) {
			username = reader.readString();
			var text = reader.readString();
			var remoteName = reader.readString();
			var authorizeText = reader.readString();
			reader.readString();
			var flags = (int) reader.readInt();
			// skip returns how many bytes it passed over. The value tested below is that count, 4
			// when enough bytes remain, not the nonce itself.
			var nonce = reader.skip(4);
			var redirectURL = reader.readString();
			// Exactly 16 bytes must remain after the redirect URL; a longer or shorter tail is
			// refused. SigningRequest receives the whole request string as its encoded payload.
			if(nonce == 4 && reader.available() == 16) {
				var principal = principalStore.getByName(username);
				if(principal.isPresent()) {
					return new SigningRequest(principal.get(), remoteName, text, authorizeText, request, redirectURL, flags);
				}
				// Thrown inside the try, but it is not an IOException, so it reaches the caller
				// instead of being swallowed by the catch.
				throw new InvalidCredentialsException("Unknown user " + username);
			}
		} catch(IOException | IllegalArgumentException e) {
		}
		throw new InvalidCredentialsException("The sign request is not valid");
	}

	private void answer(String requestId, Object answer) {
		// Unknown or finished request ids are ignored. complete has no effect after the first
		// answer, so a second accept or reject changes nothing.
		Optional.ofNullable(pending.get(requestId)).ifPresent(f -> f.complete(answer));
	}

	private Optional<Device> getDevice(P principal, String fingerprint) throws IOException {
		// Linear scan over the principal's devices; the first device whose modern key fingerprint
		// matches wins.
		for(Device device : deviceStore.getDevices(principal)) {
			if(SshKeyUtils.getFingerprint(device.getModernKey()).equals(fingerprint)) {
				return Optional.of(device);
			}
		}
		return Optional.empty();
	}

	private SshKeyPair getGlobalKey(P principal) throws IOException {
		// Parsed from the store on every call; nothing is cached here.
		return parsePrivateKey(credentialStore.getGlobalPrivateKey(principal), credentialStore.getGlobalPrivateKeyPassphrase(principal));
	}

	private static SshKeyPair parsePrivateKey(String key, String passphrase) throws IOException {
		try {
			return SshKeyUtils.getPrivateKey(key, passphrase);
		} catch(InvalidPassphraseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static boolean verified(String publicKey, byte[] data, String signature) throws IOException {
		try {
			var verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(SshKeyUtils.getPublicKey(publicKey).getJCEPublicKey());
			verifier.update(data);
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch(GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
