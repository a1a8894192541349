// Stand-in for the JADAPTIVE server: a redirect to a URI.
package com.jadaptive.api.ui;

public class UriRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	public UriRedirect(String uri) {
		super(uri);
	}
}
