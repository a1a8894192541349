/*
 * Status response that carries a queued request and its type string on top of the success flag
 * RequestStatusImpl holds.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.json.RequestStatusImpl;

/**
 * A request queued for a device, handed out by /request with its type.
 */
public class AuthorizeRequestStatus extends RequestStatusImpl {

	private final String request;
	private final String type;

	public AuthorizeRequestStatus(boolean success, String request, String type) {
		super(success);
		this.request = request;
		this.type = type;
	}

	public String getRequest() {
		return request;
	}

	public String getType() {
		return type;
	}
}
