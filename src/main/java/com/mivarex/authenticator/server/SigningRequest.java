/*
 * Immutable holder for the fields AuthenticationEngine.parse reads from a web sign-in record, plus
 * the record itself, still encoded. The extra text and the 4-byte nonce that parse reads past are
 * not kept here.
 */
package com.mivarex.authenticator.server;

/**
 * A web sign-in request read by {@link AuthenticationEngine#parse(String)}.
 */
public class SigningRequest {

	/**
	 * Always a principal the store found, since parse throws for an unknown user.
	 */
	private final AuthenticatorPrincipal principal;
	private final String remoteName;
	private final String text;
	private final String authorizeText;
	private final String encodedPayload;
	private final String redirectURL;
	private final int flags;

	public SigningRequest(AuthenticatorPrincipal principal, String remoteName, String text, String authorizeText, String encodedPayload, String redirectURL, int flags) {
		this.principal = principal;
		this.remoteName = remoteName;
		this.text = text;
		this.authorizeText = authorizeText;
		this.encodedPayload = encodedPayload;
		this.redirectURL = redirectURL;
		this.flags = flags;
	}

	public AuthenticatorPrincipal getPrincipal() {
		return principal;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public String getText() {
		return text;
	}

	public String getAuthorizeText() {
		return authorizeText;
	}

	/**
	 * The whole request as URL-safe Base64; these are the bytes the device signs.
	 */
	public String getEncodedPayload() {
		return encodedPayload;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public int getFlags() {
		return flags;
	}
}
