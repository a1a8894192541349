/*
 * Serves the HTTP endpoints that an authenticator device and the web login flow use to register
 * devices, poll for pending work and return signatures. Browser-facing endpoints draw a
 * registration QR code, report whether a device exists, and turn a returned reply into a page
 * redirect. Device-facing endpoints first prove the device through the engine's verifyDevice,
 * using a timestamp, fingerprint and signature, and only then hand out queued payloads or delete
 * the device. Queued payloads sit in shared caches keyed by device fingerprint. Page flow is
 * driven by throwing redirect exceptions, and every method that sets a user or system context
 * clears it in a finally block.
 */
package com.mivarex.plugins.authenticator.server.impl;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.jadaptive.api.app.ApplicationServiceImpl;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.cache.CacheService;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.json.RequestStatus;
import com.jadaptive.api.json.RequestStatusImpl;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.AuthenticatedController;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.session.SessionUtils;
import com.jadaptive.api.session.UnauthorizedException;
import com.jadaptive.api.stats.UsageService;
import com.jadaptive.api.ui.ErrorPage;
import com.jadaptive.api.ui.Feedback;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.user.UserService;
import com.jadaptive.utils.Utils;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.InvalidCredentialsException;
import com.mivarex.authenticator.server.Registration;
import com.mivarex.authenticator.server.SigningRequest;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;
import com.mivarex.plugins.authenticator.server.CompleteSignRequestPage;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorPage;
import com.mivarex.plugins.authenticator.server.MivaRexAuthenticatorService;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;

import io.nayuki.qrcodegen.QrCode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The annotations make this both a Spring MVC controller and a pf4j extension, so request mappings
 * below are served through the host application.
 */
@Controller
@Extension
public class MivaRexAuthenticatorController extends AuthenticatedController {

	private static final Logger log = LoggerFactory.getLogger(MivaRexAuthenticatorController.class);
	
	/**
	 * Tenant-scoped store of authenticator users read by mapUser; a miss there falls back to
	 * creating the user through the service.
	 */
	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers;
	
	@Autowired
	private MivaRexAuthenticatorService authenticatorService;
	
	@Autowired
	private UserService userService; 
	
	@Autowired
	private CacheService cacheService;
	
	@Autowired
	private PageCache pageCache; 
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private UsageService usageService; 
	
	@Autowired
	private SessionUtils sessionUtils; 

	/**
	 * Declared void, but it never returns normally: every path ends in a thrown redirect.
	 */
	@SuppressWarnings("resource")
	@RequestMapping(value = "/app/api/authenticator/skip", method = { GET }, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public void skipRegistration() throws FileNotFoundException {
		// A live session means an already logged-in user reached this endpoint, so they go back to
		// their device list and no authentication step is completed.
		if(Session.getOr().isPresent()) {
			throw new UriRedirect("/app/ui/search/authenticationDevices");
		}
		/* If the page is being hit but there is no session, then this is a MFA/Auth Chain */
		var state = authenticationService.getCurrentState();
		// Completes the current step of the authentication state, naming the authenticator page as
		// the page that was passed, then hands the result to maybeAttachToSession with this
		// request and the configured session timeout.
		authenticationService.completeAuthentication(authenticationService.getCurrentState(), 
					Optional.of(pageCache.resolvePage(MivaRexAuthenticatorPage.class)))
		.maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
		// Records one skip against the state's user UUID before control leaves by the thrown
		// redirect.
		usageService.log(1, MivaRexAuthenticatorPage.SKIP_USAGE, state.getUser().getUuid());
		// The object from nextRedirectOrFinish is thrown, so the browser moves to the next step in
		// the chain or finishes.
		throw state.nextRedirectOrFinish(pageCache);
	}
	
	/**
	 * Produces a PNG QR code for the logged-in user by Base64-encoding the engine's registration
	 * data, encoding that text with medium error correction and drawing it at 4 pixels per module
	 * inside a 10-module border.
	 */
	@RequestMapping(value = "/app/api/authenticator/qr/user", method = {GET}, produces = { "image/png" })
	@ResponseBody
	public byte[] generateRegistrationQR(HttpServletRequest request, HttpServletResponse response) throws IOException, AccessDeniedException {
		// The context comes from the request so getCurrentUser works; the finally block clears it
		// even if encoding or image writing fails.
		setupUserContext(request);
		try {
			// mapUser creates the authenticator user record on first use, so the first QR request
			// for a user has that side effect.
			var user = mapUser(getCurrentUser().getUuid());
			var qrcode = Base64.getEncoder().encodeToString(authenticatorService.getEngine().
					generateRegistrationQR(Utils.getBaseURL(Request.get().getRequestURL().toString()),
					user));
			var qr = QrCode.encodeText(qrcode, QrCode.Ecc.MEDIUM);
			// A version 1 symbol is 21 modules wide, so the image is (21 + 2 * 10) * 4 = 164
			// pixels square.
			var img = toImage(qr, 4, 10);
			var qrbytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", qrbytes);
			return qrbytes.toByteArray();
		}
		finally {
			clearUserContext();
		}
	}
	
	/**
	 * Same output as the endpoint above, but the user comes from the current authentication state,
	 * read under a system context, instead of from a logged-in user.
	 */
	@RequestMapping(value = "/app/api/authenticator/qr/registration", method = {GET}, produces = { "image/png" })
	@ResponseBody
	public byte[] generateRegistrationQRPath(HttpServletRequest request, HttpServletResponse response) throws IOException, AccessDeniedException {
		setupSystemContext();
		try {
			AuthenticationState state = authenticationService.getCurrentState();
			var user = mapUser(state.getUser().getUuid());
			var qrcode = Base64.getEncoder().encodeToString(authenticatorService.getEngine().
					generateRegistrationQR(Utils.getBaseURL(Request.get().getRequestURL().toString()),
					user));
			var qr = QrCode.encodeText(qrcode, QrCode.Ecc.MEDIUM);
			var img = toImage(qr, 4, 10);
			var qrbytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", qrbytes);
			return qrbytes.toByteArray();
		}
		finally {
			clearUserContext();
		}
	}

	/**
	 * Reports true once the engine's device store holds a device for the authentication state's
	 * user, false otherwise; mapUser may create the user record as a side effect.
	 */
	@RequestMapping(value = "/app/api/authenticator/peek", method = {GET}, produces = {"application/json" })
	@ResponseBody
	public RequestStatus peekDeviceRegistration(HttpServletRequest request, HttpServletResponse response)
			throws IOException, AccessDeniedException {
		setupSystemContext();
		try {
			AuthenticationState state = authenticationService.getCurrentState();
			var user = mapUser(state.getUser().getUuid());
			return new RequestStatusImpl(authenticatorService.getEngine().getDeviceStore().getDevice(user).isPresent());
		}
		finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/authenticator/register", method = {POST }, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(value = HttpStatus.OK)
	public Registration registerAuthenticator(HttpServletRequest request, HttpServletResponse response, 
		@RequestParam String principalId,
		@RequestParam String deviceToken,
		@RequestParam String deviceInformation,
		@RequestParam String registrationKey, 
		@RequestParam String publicKey,
		@RequestParam String signature) throws AccessDeniedException, IOException {

		// No user context is set here; the principal ID is resolved through the engine's principal
		// store.
		try {
			var user = getUser(principalId);
			return authenticatorService.getEngine().registerAuthenticator(user, deviceToken, deviceInformation, registrationKey, publicKey, signature);
		}
		catch(Exception e) {
			// Any failure, including an unknown principal from getUser or a rejection by the
			// engine, is logged and rethrown wrapped in IllegalStateException instead of being
			// returned as a status.
			log.error("User registration failed for {}", principalId, e);
			throw new IllegalStateException(e);
		}
	}
	
	@RequestMapping(value = "/app/api/authenticator/request", method = {POST }, produces = { "application/json" })
	@ResponseBody
	public RequestStatus collectAuthenticationRequest(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String fingerprint, @RequestParam String signature, @RequestParam String uuid,
			@RequestParam long timestamp) throws IOException, AccessDeniedException {
		if (log.isInfoEnabled())
			log.info("User is requesting authentication packet [{}]", uuid);

		// getUser throws for an unknown UUID; an empty result from verifyDevice skips both caches
		// and ends in a false status.
		var device = authenticatorService.getEngine().verifyDevice(getUser(uuid), timestamp, fingerprint, signature);
		if (device.isPresent()) {

			if (log.isInfoEnabled())
				log.info("Found device for {}", fingerprint);

			/*
			 * Get the requests that is being made against this device. First check for a
			 * key authorization
			 */
			var authorizeCache = cacheService.getCacheOrCreate("mivarexAuthenticatorRequests", String.class,
					String.class);
			// Reading then removing makes the payload one-shot: a second poll with the same
			// fingerprint finds nothing.
			var payload = authorizeCache.get(fingerprint);
			authorizeCache.remove(fingerprint);
			// Authorization is checked before signing, so if both caches hold a payload for one
			// fingerprint, this poll returns the authorize payload and the next poll returns the
			// sign payload.
			if (Objects.nonNull(payload)) {
				// Authorizing key
				if (log.isInfoEnabled())
					log.info("Found authorize payload for {}", fingerprint);
				// The third argument tells the device which kind of payload it received.
				return new AuthorizeRequestStatus(true, payload, "authorize");
			}

			// Check for signature request

			var signCache = cacheService.getCacheOrCreate("mivarexSignRequests", String.class, String.class);
			// Same consume-once read as above, on the sign cache.
			payload = signCache.get(fingerprint);
			signCache.remove(fingerprint);
			if (Objects.nonNull(payload)) {
				if (log.isInfoEnabled())
					log.info("Found sign payload for {}", fingerprint);
				return new AuthorizeRequestStatus(true, payload, "sign");
			}
		}

		if (log.isInfoEnabled())
			log.info("There is no outstanding request for {}", fingerprint);

		return new RequestStatusImpl(false);
	}
	
	@RequestMapping(value = "/app/api/authenticator/authorizedKeys/{username}", method = {GET, POST }, produces = {	"text/plain" })
	@ResponseBody
	public String listAuthorizedKeys(HttpServletRequest request, HttpServletResponse response, @PathVariable String username)
			throws IOException, AccessDeniedException, UnauthorizedException {
		setupSystemContext();
		// Output is in authorized_keys text form: a leading comment line followed by one
		// OpenSSH-formatted key per line.
		var authorizedKeys = new StringBuffer();
		try {
			var principal = userService.getUser(username);
			if (Objects.isNull(principal)) {
				// A null principal yields only a comment line, not an error status.
				authorizedKeys.append(String.format("# No keys for user %s", username));
			} else {
				authorizedKeys.append(String.format("# Device keys for user %s", username));
				// Keys come from the DeviceAuthorizedKeyDatabase bean fetched through the
				// application instance rather than an injected field.
				var keys = ApplicationServiceImpl.getInstance().getBean(DeviceAuthorizedKeyDatabase.class).getPublicKeys(principal);
				for(var key : keys) {
					// The header is always appended first, so the length is never zero here and
					// each key starts on a new CRLF line; two keys give header, CRLF, key1, CRLF,
					// key2.
					if(authorizedKeys.length() > 0)
						authorizedKeys.append("\r\n");
					authorizedKeys.append(SshKeyUtils.getOpenSSHFormattedKey(key));
				}
			}
		} catch (Throwable t) {
			// Any throwable is logged and reported as a comment line after whatever was already
			// written, so the caller still gets a plain-text body.
			log.error("Failed to get keys for {}", username, t);
			authorizedKeys.append(String.format("# Encountered error attempting to retrieve keys for %s", username));
		}
		finally {
			clearUserContext();
		}
		return authorizedKeys.toString();
	}

	@RequestMapping(value = "/app/api/authenticator/sign", method = { RequestMethod.POST }, produces = {"application/json" })
	@ResponseBody
	public RequestStatus sign(HttpServletRequest request, HttpServletResponse response, @RequestParam String signature,
			@RequestParam String uuid, @RequestParam(required = false) boolean biometricProvided, @RequestParam(required = false) String encryptedPassword)  {
		if (log.isInfoEnabled())
			log.info("Received signed authentication packet for request {}", uuid);
		// Stores the device's reply, with the optional encrypted password and biometric flag, in
		// the shared sign cache under the request UUID before the signature is passed to the
		// engine.
		Map<String, AuthenticatorResponse> cache = cacheService.getCacheOrCreate("mivarexAuthenticatorSign", String.class,
				AuthenticatorResponse.class);
		cache.put(uuid, new AuthenticatorResponse(true, signature, encryptedPassword, biometricProvided));
		authenticatorService.getEngine().accept(uuid, signature);
		// The response always reports success; the signature is forwarded as received.
		return new RequestStatusImpl(true);
	}
	
	@RequestMapping(value = "/app/api/authenticator/signPayload", method = { RequestMethod.POST }, produces = {
	"application/json" })
	@ResponseBody
	public RequestStatus signPayload(HttpServletRequest request, HttpServletResponse resp, @RequestParam String username,
			@RequestParam String fingerprint, @RequestParam String remoteName,
			@RequestParam(required = false) String text, @RequestParam(required = false) String authorizeText,
			@RequestParam(required = false, defaultValue = "0") Integer flags, @RequestParam String payload)
			throws IOException, AccessDeniedException, UnauthorizedException, InterruptedException, ExecutionException {
		// An unknown username returns a false status before any user context is set.
		var principal = userService.getUser(username);
		if (principal == null) {
			return new RequestStatusImpl(false, "Invalid credetials.");
		} else {
			setupUserContext(principal);
			try {
				// With no text, the prompt is built from the parameters; username u1 and
				// remoteName srv give "u1 wants to login to srv?".
				String authorizationText = Objects.toString(text,
						String.format("%s wants to login to %s?", username, remoteName));
				// The engine receives the caller's remote address, a "Login from" title, the
				// prompt and the flags, which default to 0; its result is wrapped in
				// SignRequestStatus.
				return new SignRequestStatus(
						authenticatorService.getEngine().signPayload(username, fingerprint, remoteName,
								Optional.of(Request.getRemoteAddress()), Optional.of(String.format("Login from %s", remoteName)),
								Optional.of(authorizationText), Optional.of(flags), payload));
			} catch (Throwable ex) {
				// Any throwable from the engine becomes a false status carrying the exception
				// message, and the finally block still clears the context.
				log.error("Failed to authorize {} with device {} for payload sign", username, remoteName, ex);
				return new RequestStatusImpl(false, ex.getMessage());
			}
			finally {
				clearUserContext();
			}
		}
	}
	
	@RequestMapping(value = "/app/api/authenticator/acceptSignature", method = {
	RequestMethod.POST }, produces = { "application/json" })
	@ResponseBody
	public RequestStatus deliverSignature(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String uuid, @RequestParam String signature) {
		// Passes the signature to the engine directly, without writing the sign cache as the other
		// sign endpoint does.
		authenticatorService.getEngine().accept(uuid, signature);
		return new RequestStatusImpl(true);
	}

	@RequestMapping(value = "/app/api/authenticator/rejectSignature", method = {
			RequestMethod.POST }, produces = { "application/json" })
	@ResponseBody
	public RequestStatus rejectSignature(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String uuid, @RequestParam Integer reason) {
		// The reason code is handed to the engine unchanged.
		authenticatorService.getEngine().reject(uuid, reason);
		return new RequestStatusImpl(true);
	}
	
	@RequestMapping(value = "/app/api/authenticator/delete", method = { POST }, produces = {
	"application/json" })
	@ResponseBody
	public RequestStatus deleteAuthenticator(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String fingerprint, @RequestParam String signature, @RequestParam String uuid,
			@RequestParam long timestamp) throws IOException, AccessDeniedException {
		try {
			// The device proves itself the same way as in polling, and only the verified device is
			// deleted.
			var device = authenticatorService.getEngine().verifyDevice(getUser(uuid), timestamp, fingerprint, signature);
			if (device.isPresent()) {
				authenticatorService.getEngine().getDeviceStore().delete(device.get());
				return new RequestStatusImpl(true);
			} else {
				return new RequestStatusImpl(false, "Unverified");
			}
		} catch (Throwable e) {
			// Every failure, including the IllegalStateException for an unknown UUID, is turned
			// into a false status carrying the message.
			return new RequestStatusImpl(false, e.getMessage());
		}
	}
	
	@SuppressWarnings("resource")
	@RequestMapping(value = "/app/api/authenticator/process/{resp}", method = {	RequestMethod.POST, RequestMethod.GET })
	public void process(HttpServletRequest request, HttpServletResponse response, @PathVariable String resp)
			throws AccessDeniedException, IOException {

		// An empty path value is rejected before the authentication state is touched.
		if (StringUtils.isEmpty(resp)) {
			log.error("No response to process, and no message supplied.");
			throw new IllegalStateException("There was no response to process!");
		}
		
		AuthenticationState state = authenticationService.getCurrentState();
		
		// The path holds URL-safe Base64; malformed text makes the decoder throw
		// IllegalArgumentException.
		byte[] sig = Base64.getUrlDecoder().decode(resp);
		// The bytes the device was asked to sign, kept in the authentication state under PAYLOAD;
		// the signature is checked against these.
		byte[] payload = state.getAttribute(MivaRexAuthenticatorPage.PAYLOAD);
		// The reply starts with a success flag; on success it holds a string, the fingerprint, an
		// int of flags and a binary signature, and on failure it holds a message string.
		try (var reader = new ByteArrayReader(sig)) {
			if (reader.readBoolean()) {
				// The first string is read only to advance to the fingerprint.
				reader.readString();
				var fingerprint = reader.readString();
				// Flags are read to keep the reader in position for the signature.
				var flags = (int) reader.readInt();
				var signature = reader.readBinaryString();
				
				// The fingerprint must match a device listed in the state's DEVICES attribute,
				// otherwise getDevice throws IllegalStateException.
				var device = getDevice(state.getAttribute(MivaRexAuthenticatorPage.DEVICES), fingerprint);
				
				// The device's stored key is converted into a JCE key so that standard Signature
				// verification can be used.
				var key = SshKeyUtils.getPublicKey(device.getModernKey()).getJCEPublicKey();
				
				if (verify(key, payload, signature)) {
					/* Good */
					throw new PageRedirect(pageCache.resolvePage(CompleteSignRequestPage.class));
				} else {
					/* The signature was incorrect */
					Feedback.error(MivaRexAuthenticatorService.BUNDLE, "invalid.signature.message");
					// A bad signature sends the user back to the authenticator page with a bundled
					// error message.
					throw new PageRedirect(pageCache.resolvePage(MivaRexAuthenticatorPage.class));
				}
			} else {
				/* An error message was returned */
				var message = reader.readString();
				// The device's own message is shown as feedback before returning to the
				// authenticator page.
				Feedback.error(message);
				throw new PageRedirect(pageCache.resolvePage(MivaRexAuthenticatorPage.class));
			}
		}
	}
	
	/**
	 * Linear scan computing each device key's fingerprint; the first match wins, and no match,
	 * including an empty list, throws.
	 */
	private Device getDevice(List<? extends Device> devices, String fingerprint) throws IOException {
		for(var device : devices) {
			if(SshKeyUtils.getFingerprint(device.getModernKey()).equals(fingerprint)) {
				return device;
			}
		}
		throw new IllegalStateException("Unknown device for " + fingerprint);
	}

	/**
	 * Chooses a verifier from the key's algorithm name; both accepted names reach an Ed25519
	 * Signature, and any other name throws IOException.
	 */
	public boolean verify(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		switch (key.getAlgorithm()) {
		case "EdDSA":
			return verifyEdDSASignature(key, payload, sig);
		case "Ed25519":
			return verifyEd25519Signature(key, payload, sig);
		default:
			throw new IOException("Unsupport algorithm " + key.getAlgorithm());
		}
	}
	
	/**
	 * A signature that does not match returns false, while key, signature-format or provider
	 * errors are rethrown as IOException.
	 */
	private boolean verifyEd25519Signature(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		try {
			Signature sgr = Signature.getInstance("Ed25519");
			sgr.initVerify(key);
			sgr.update(payload);
			return sgr.verify(sig);
		} catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Same steps as verifyEd25519Signature, chosen when the key reports "EdDSA".
	 */
	private boolean verifyEdDSASignature(PublicKey key, byte[] payload, byte[] sig) throws IOException {
		try {
			Signature sgr = Signature.getInstance("Ed25519");
			sgr.initVerify(key);
			sgr.update(payload);
			return sgr.verify(sig);
		} catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@RequestMapping(value = "/app/api/authenticator/sign/{request}", method = { RequestMethod.POST, RequestMethod.GET }, produces = {
			"text/html" })
	public void sign(HttpServletRequest req, HttpServletResponse response, @PathVariable String request) throws IOException, AccessDeniedException {
		try {
			// Parsing failure raises InvalidCredentialsException, which is turned into an error
			// page.
			SigningRequest signRequest = authenticatorService.getEngine().parse(request);

			AuthenticationState state = authenticationService.getCurrentState();
			// The parsed request is stored in the authentication state so the authenticator page
			// can pick it up after the redirect.
			state.setAttribute(MivaRexAuthenticatorPage.SIGN_REQUEST, signRequest);
			
			
		} catch (InvalidCredentialsException e) {
			// Thrown from the catch, so the redirect below runs only after a successful parse.
			throw new PageRedirect(new ErrorPage(e));
		}
		
		throw new PageRedirect(pageCache.resolvePage(MivaRexAuthenticatorPage.class));
	}
	
	/**
	 * Looks up the engine's principal store, not the tenant database; a missing entry is logged
	 * and reported with a generic message so the response does not reveal which UUID failed.
	 */
	private AuthenticatorUser getUser(String uuid) throws IOException {
		var user = authenticatorService.getEngine().getPrinicpalStore().get(uuid);
		if (user.isEmpty()) {
			log.warn("User registration does not exist for {}", uuid);
			throw new IllegalStateException("Invalid registration request");
		}
		return user.get();
	}

	/**
	 * Get-or-create: an ObjectNotFoundException from the tenant store leads to creating the
	 * authenticator user from the platform user with the same UUID.
	 */
	private AuthenticatorUser mapUser(String principalUUID) throws IOException {
		try {
			return authenticatorUsers.get(principalUUID, AuthenticatorUser.class);
		} catch (ObjectNotFoundException e) {
			return authenticatorService.createUser(userService.getObjectByUUID(principalUUID));
		}
	}

	@RequestMapping(value = "/app/api/authenticator/refreshToken", method = { POST }, produces = { "application/json" })
	@ResponseBody
	public RequestStatus refreshToken(HttpServletRequest request, HttpServletResponse response,
			@RequestParam String fingerprint, @RequestParam String signature, @RequestParam String uuid,
			@RequestParam long timestamp, @RequestParam String token) throws IOException, AccessDeniedException {

		// Called outside the try, so an unknown UUID propagates as an exception instead of
		// becoming a false status.
		var user = getUser(uuid);
		try {
			// The engine checks the device proof and stores the new token; any failure is reduced
			// to a false status.
			authenticatorService.getEngine().refreshToken(user, timestamp, fingerprint, signature, token);
			return new RequestStatusImpl(true);
		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			log.error("Failed to update users {} firebase token: {}", user.getName(), e.getMessage());
			return new RequestStatusImpl(false);
		}
	}

	private static BufferedImage toImage(QrCode qr, int scale, int border) {
		// Defaults to a white background with black modules.
		return toImage(qr, scale, border, 0xFFFFFF, 0x000000);
	}

	private static BufferedImage toImage(QrCode qr, int scale, int border, int lightColor, int darkColor) {
		Objects.requireNonNull(qr);
		// Scale must be positive and the border non-negative.
		if (scale <= 0 || border < 0)
			throw new IllegalArgumentException("Value out of range");
		// The sum is computed as a long and compared against MAX_VALUE / scale so the pixel size
		// cannot overflow int; for size 21, border 10 and scale 4, 41 is far below the limit.
		if (border > Integer.MAX_VALUE / 2 || qr.size + border * 2L > Integer.MAX_VALUE / scale)
			throw new IllegalArgumentException("Scale or border too large");

		BufferedImage result = new BufferedImage((qr.size + border * 2) * scale, (qr.size + border * 2) * scale,
				BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < result.getHeight(); y++) {
			for (int x = 0; x < result.getWidth(); x++) {
				// Each pixel maps back to a module: x / scale - border. With scale 4 and border
				// 10, x = 0 gives -10, outside the symbol, which getModule reports as light, while
				// x = 40 gives column 0.
				boolean color = qr.getModule(x / scale - border, y / scale - border);
				result.setRGB(x, y, color ? darkColor : lightColor);
			}
		}
		return result;
	}
}
