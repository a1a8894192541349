// Stand-in for the JADAPTIVE server: a filter that keeps the request being served for Request.get().
package com.jadaptive.api.servlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class Request implements Filter {

	private static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<>();

	public static HttpServletRequest get() {
		return current.get();
	}

	public static String getRemoteAddress() {
		return get().getRemoteAddr();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		current.set((HttpServletRequest) request);
		try {
			chain.doFilter(request, response);
		} finally {
			current.remove();
		}
	}
}
