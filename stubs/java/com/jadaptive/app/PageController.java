// Stand-in for the JADAPTIVE server's page servlet: /app/ui/{uri} runs the page with that uri, and a thrown
// Redirect, from a page or a controller, becomes a 302.
package com.jadaptive.app;

import com.jadaptive.api.ui.HtmlPage;
import com.jadaptive.api.ui.Redirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

@Controller
@ControllerAdvice
public class PageController {

	@Autowired
	private List<HtmlPage> pages;

	@RequestMapping(value = "/app/ui/{uri}", produces = "text/html")
	@ResponseBody
	public String page(@PathVariable String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		for(HtmlPage page : pages) {
			if(page.getUri().equals(uri)) {
				return page.render(request, response);
			}
		}
		throw new ResponseStatusException(HttpStatus.NOT_FOUND);
	}

	@ExceptionHandler(Redirect.class)
	public void redirect(Redirect redirect, HttpServletResponse response) throws IOException {
		response.sendRedirect(redirect.getUri());
	}
}
