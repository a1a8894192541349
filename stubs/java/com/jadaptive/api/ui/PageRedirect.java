// Stand-in for the JADAPTIVE server: a redirect to a page.
package com.jadaptive.api.ui;

public class PageRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	public PageRedirect(HtmlPage page) {
		super("/app/ui/" + page.getUri());
	}
}
