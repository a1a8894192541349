// Stand-in for the JADAPTIVE server's page: beforeProcess, the template <SimpleClassName>.html, then generateContent.
package com.jadaptive.api.ui;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.pf4j.ExtensionPoint;

public abstract class HtmlPage implements ExtensionPoint {

	public abstract String getUri();

	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
	}

	protected void generateContent(Document doc) throws FileNotFoundException {
	}

	protected void processForm(Document doc) throws FileNotFoundException {
	}

	public String render(HttpServletRequest request, HttpServletResponse response) throws IOException {
		beforeProcess(getUri(), request, response);
		Document doc = Jsoup.parse(template());
		if("POST".equals(request.getMethod())) {
			processForm(doc);
		}
		generateContent(doc);
		Html.translate(doc);
		Feedback.show(doc);
		return doc.outerHtml();
	}

	private String template() throws IOException {
		for(Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			InputStream in = c.getResourceAsStream(c.getSimpleName() + ".html");
			if(in != null) {
				try(in) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		throw new FileNotFoundException("No template for " + getClass().getName());
	}
}
