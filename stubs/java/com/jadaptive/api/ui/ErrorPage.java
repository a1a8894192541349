// Stand-in for the JADAPTIVE server's error page: shows the error it was made with.
package com.jadaptive.api.ui;

import org.springframework.stereotype.Component;

@Component
public class ErrorPage extends HtmlPage {

	public ErrorPage() {
	}

	public ErrorPage(Throwable error) {
		Feedback.error(error.getMessage());
	}

	@Override
	public String getUri() {
		return "error";
	}
}
