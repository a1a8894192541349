/*
 * Status that is always marked successful and wraps the string signPayload returns; that string's
 * own first field says whether the device accepted.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.json.RequestStatusImpl;

/**
 * The device's answer to a sign request, as the engine encodes it.
 */
public class SignRequestStatus extends RequestStatusImpl {

	private final String response;

	public SignRequestStatus(String response) {
		super(true);
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
