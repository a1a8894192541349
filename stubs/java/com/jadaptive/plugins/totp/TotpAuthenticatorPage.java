// Stand-in for the JADAPTIVE TOTP plug-in's page: checks a 6-digit code as RFC 6238 (HMAC-SHA1, 30 s steps, one step
// either side) against the user's devices of getDeviceResourceKey().
package com.jadaptive.plugins.totp;

import com.jadaptive.api.auth.AuthenticationProvider;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.auth.AuthenticationState;
import com.jadaptive.api.auth.AuthenticatorPage;
import com.jadaptive.api.auth.NullForm;
import com.jadaptive.api.db.PersonalObjectDatabase;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.Feedback;
import com.jadaptive.api.ui.PageCache;
import com.jadaptive.api.ui.PageRedirect;
import com.jadaptive.api.ui.Redirect;
import com.jadaptive.api.ui.pages.auth.Login;
import com.jadaptive.plugins.authentication.code.CodeAuthenticationProvider;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class TotpAuthenticatorPage extends AuthenticationPage<NullForm> implements AuthenticatorPage {

	@Autowired
	private PersonalObjectDatabase<TotpAuthenticationDevice> deviceDatabase;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private PageCache pageCache;

	protected TotpAuthenticatorPage() {
		super(NullForm.class);
	}

	protected abstract CodeAuthenticationProvider getProvider();

	protected abstract Redirect getRegistationRedirect(AuthenticationProvider provider);

	protected abstract String getDeviceResourceKey();

	@Override
	protected void doGenerateContent(Document doc) {
		getDevices(authenticationService.getCurrentState());
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form) {
		String code = Request.get().getParameter("code");
		long step = System.currentTimeMillis() / 30000;
		for(TotpAuthenticationDevice device : getDevices(state)) {
			for(long s = step - 1; s <= step + 1; s++) {
				if(code(device.getSecretKey(), s).equals(code)) {
					return true;
				}
			}
		}
		Feedback.error("The code is not valid.");
		return false;
	}

	private List<TotpAuthenticationDevice> getDevices(AuthenticationState state) {
		if(!state.hasUser()) {
			throw new PageRedirect(pageCache.resolvePage(Login.class));
		}
		List<TotpAuthenticationDevice> devices = deviceDatabase.getPersonalObjects(TotpAuthenticationDevice.class, state.getUser())
				.stream().filter(d -> getDeviceResourceKey().equals(d.getDeviceType())).toList();
		if(devices.isEmpty()) {
			throw getRegistationRedirect(getProvider());
		}
		return devices;
	}

	private static String code(String secretKey, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(secretKey), "HmacSHA1"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
			return String.format("%06d", binary % 1000000);
		} catch(GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
