// Stand-in for the JADAPTIVE server: thrown from a page or a controller, it becomes a 302.
package com.jadaptive.api.ui;

import jakarta.servlet.http.HttpServletRequest;

public abstract class Redirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String uri;

	protected Redirect(String uri) {
		super(uri, null, false, false);
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public Redirect maybeAttachToSession(HttpServletRequest request, int timeout) {
		return this;
	}
}
