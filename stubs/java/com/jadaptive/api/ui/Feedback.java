// Stand-in for the JADAPTIVE server's feedback: messages kept in the HTTP session until the next page shows them.
package com.jadaptive.api.ui;

import com.jadaptive.api.servlet.Request;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

public class Feedback {

	private static final String FEEDBACK = Feedback.class.getName();

	public static void error(String bundle, String key) {
		error(Html.text(bundle, key));
	}

	@SuppressWarnings("unchecked")
	public static void error(String message) {
		HttpSession session = Request.get().getSession();
		List<String> messages = (List<String>) session.getAttribute(FEEDBACK);
		if(messages == null) {
			session.setAttribute(FEEDBACK, messages = new ArrayList<>());
		}
		messages.add(message);
	}

	@SuppressWarnings("unchecked")
	static void show(Document doc) {
		HttpSession session = Request.get().getSession();
		List<String> messages = (List<String>) session.getAttribute(FEEDBACK);
		session.removeAttribute(FEEDBACK);
		if(messages != null) {
			for(String message : messages) {
				doc.body().prependElement("div").addClass("alert alert-danger feedback").text(message);
			}
		}
	}
}
