/*
 * Runs the MivaRex step for the user in the current authentication state. doGenerateContent sends
 * users who lack an AuthenticatorUser record or devices, or who are flagged for registration, to
 * RegistrationPage once a secret has been verified, and sends the rest through a signing request.
 * A first visit builds a payload, stores it in the state and redirects to the sign API; once a
 * SigningRequest is in the state, the page fills its form and a fingerprint dropdown.
 * canAuthenticate tells the platform whether the step can run.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.auth.AuthenticatorPage;
import com.jadaptive.api.auth.NullForm;
import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.Feedback;
import com.jadaptive.api.ui.Html;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageDependencies;
import com.jadaptive.api.ui.PageProcessors;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.UriRedirect;
import com.jadaptive.api.ui.pages.auth.Login;
import com.jadaptive.api.ui.renderers.DropdownInput;
import com.mivarex.authenticator.server.Device;
import com.mivarex.authenticator.server.SigningRequest;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "jadaptive-utils" })
@PageProcessors(extensions = { "i18n"})
public class MivaRexAuthenticatorPage extends AuthenticationPage<NullForm> implements AuthenticatorPage {

	static Logger log = LoggerFactory.getLogger(MivaRexAuthenticatorPage.class);
	
	// Keys for values kept in the AuthenticationState across requests: SIGN_REQUEST is read here,
	// while PAYLOAD, USER and DEVICES are written here.
	public final static String SIGN_REQUEST = "signRequest";
	public final static String SIGN_RESPONSE = "signedResponse";
	public final static String PAYLOAD = "authPayload";
	public final static String USER = "authUser";
	public final static String DEVICES = "authDevices";
	public final static String SKIP_USAGE = "mivaRexAuthenticator.skipped";
	
	@Autowired
	private MivaRexAuthenticatorService authenticatorService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private SingletonObjectDatabase<AuthenticatorConfiguration> configDatabase; 
	
	@Autowired
	private PageCache pageCache; 
	
	public MivaRexAuthenticatorPage() {
		super(NullForm.class);
	}

	@Override
	public String getIcon() {
		return "fa-mobile-retro";
	}

	public String getUri() {
		return "authenticator-start";
	}

	public String getBundle() {
		return MivaRexAuthenticatorService.BUNDLE;
	}

	protected boolean isRedirectInSession() {
		return false;
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {	
		
		AuthenticationState state = authenticationService.getCurrentState();
		if(!state.hasUser()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		
		try {
			// Throws ObjectNotFoundException when the user has no AuthenticatorUser yet, which the
			// outer catch turns into creating one and registering.
			AuthenticatorUser user = authenticatorService.getAuthenticatorUser(state.getUser());
			try {
				List<? extends Device> devices = authenticatorService.getEngine().getDeviceStore().getDevices(user);
				// removeAttribute returns the old value, and Boolean.TRUE.equals treats a missing
				// one as false. When the list is empty the || stops early, so the REGISTER flag is
				// left in the state.
				if (devices.isEmpty() || Boolean.TRUE.equals(state.removeAttribute(DeviceRegistrationPage.REGISTER))) {
					// Registration needs a verified secret such as a password in this state;
					// without it an error message is queued and the user goes back to login.
					if(!state.hasPassedSecretAuthentication()) {
						Feedback.error(MivaRexAuthenticatorService.BUNDLE, "secretAuthenticationRequired.text");
						throw new PageRedirect(pageCache.resolvePage(Login.class));
					}
					doRegistration(doc, user);
				} else {
					doDeviceAuthentication(doc, user, state, devices);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}catch (ObjectNotFoundException e) {
			if(!state.hasPassedSecretAuthentication()) {
				Feedback.error(MivaRexAuthenticatorService.BUNDLE, "secretAuthenticationRequired.text");
				throw new PageRedirect(pageCache.resolvePage(Login.class));
			}
			doRegistration(doc, authenticatorService.createUser(state.getUser()));
		}
	}

	// Works in two passes: without a SigningRequest in the state it builds one and redirects away;
	// with one it saves the user and devices in the state and renders the form.
	private void doDeviceAuthentication(Document doc, AuthenticatorUser user, AuthenticationState state, List<? extends Device> devices) throws IOException {
		try {
			if(!state.hasUser()) {
				throw new PageRedirect(pageCache.resolvePage(Login.class));
			}
			SigningRequest signingRequest = state.getAttribute(SIGN_REQUEST);
			if(Objects.isNull(signingRequest)) {
				generateSigningRequest(user, state);
			} else {
				state.setAttribute(USER, user);
				state.setAttribute(DEVICES, devices);
				
				renderSigningRequest(doc, signingRequest, devices);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// Each selector must match an element in the page template, because jsoup's selectFirst
	// returns null when nothing matches.
	private void renderSigningRequest(Document doc, SigningRequest signingRequest, List<? extends Device> devices) throws IOException {
		doc.selectFirst("#username").val(signingRequest.getPrincipal().getName());
		doc.selectFirst("#remoteName").val(signingRequest.getRemoteName());
		doc.selectFirst("#text").val(signingRequest.getText());
		doc.selectFirst("#authorizeText").val(signingRequest.getAuthorizeText());
		doc.selectFirst("#payload").val(signingRequest.getEncodedPayload());
		doc.selectFirst("#redirectURL").val(signingRequest.getRedirectURL());
		doc.selectFirst("#flags").val(String.valueOf(signingRequest.getFlags()));
		
		var dropdown = new DropdownInput("fingerprint", MivaRexAuthenticatorService.BUNDLE);
		doc.selectFirst("#devices").appendChild(Html.div("col-md-8", "offset-md-2", "col-8", "offset-2").appendChild(dropdown.renderInput()));
		
		// Keys are SSH fingerprints of each device's modern key, so devices sharing a key collapse
		// into one entry holding the last name seen.
		Map<String, String> deviceNames = new HashMap<>();
		for(Device device : devices) {
			deviceNames.put(SshKeyUtils.getFingerprint(SshKeyUtils.getPublicKey(device.getModernKey())), device.getName());
		}
		
		// The list is non-empty on this path, so next() has a key. With a HashMap, the preselected
		// entry is whichever key iterates first, not necessarily the first device.
		dropdown.renderValues(deviceNames, deviceNames.keySet().iterator().next(), false);
		if(deviceNames.size() > 1) {
			doc.selectFirst("#deviceInstructions").attr("jad:i18n", "multipleDevices.text");
		}
	}

	// Writes the payload fields in a fixed order: user name, a fixed text, the request's server
	// name, the word Authorize, another fixed text, a zero int, a 4-byte nonce, the callback URL
	// template and 16 random bytes.
	private void generateSigningRequest(AuthenticatorUser user, AuthenticationState state) {
		var rnd = new SecureRandom();
		var nonce = new byte[4];
		var random = new byte[16];
		rnd.nextBytes(nonce);
		rnd.nextBytes(random);
		var redirectURL = "/app/api/authenticator/process/{response}";
		try(var request = new ByteArrayWriter()) {
			request.writeString(user.getName());
			request.writeString("More Text");
			request.writeString(Request.get().getServerName());
			request.writeString("Authorize");
			request.writeString("Other Text");
			request.writeInt(0);
			request.write(nonce);
			request.writeString(redirectURL);
			request.write(random);
			
			var payload = request.toByteArray();
			state.setAttribute(PAYLOAD, payload);
			// URL-safe Base64 with padding lets the payload travel in a path segment; for example,
			// 60 bytes encode to 80 characters.
			var encoded = Base64.getUrlEncoder().encodeToString(payload);
			// The redirect is thrown out of the try-with-resources, so the writer is closed on the
			// way out. UriRedirect is unchecked, not an IOException, so it passes the catch below.
			throw new UriRedirect(String.format("/app/api/authenticator/sign/%s", encoded));
		} catch(IOException ioe) {
			throw new IllegalStateException(ioe.getMessage(), ioe);
		}
	}

	private void doRegistration(Document doc, AuthenticatorUser user) throws FileNotFoundException {
		// Always throws a redirect to RegistrationPage, so code after a call to it never runs.
		throw new PageRedirect(pageCache.resolvePage(RegistrationPage.class));
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form) throws AccessDeniedException, FileNotFoundException {
		return false;
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		var config = configDatabase.getObject(AuthenticatorConfiguration.class);
		
		try {
			var deviceUser = authenticatorService.getAuthenticatorUser(state.getUser());
			return !authenticatorService.getEngine().getDeviceStore().getDevices(deviceUser).isEmpty() || state.getPolicy().isTemporary() || (state.getPolicy().isLoginPolicy() && state.getPolicy().getPasswordRequired() && config.getAllowLoginRegistration()); 
		} catch(ObjectNotFoundException | IOException e) {
			return state.getPolicy().isTemporary() || (state.getPolicy().isLoginPolicy() && state.getPolicy().getPasswordRequired() && config.getAllowLoginRegistration());
		}
	}

	@Override
	public String getAuthenticatorUUID() {
		return MivaRexAuthenticatorService.AUTHENTICATOR_UUID;
	}
}
