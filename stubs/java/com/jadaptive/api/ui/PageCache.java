// Stand-in for the JADAPTIVE server's page registry: pages are beans.
package com.jadaptive.api.ui;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PageCache {

	@Autowired
	private ApplicationContext context;

	public <T extends HtmlPage> T resolvePage(Class<T> page) {
		return context.getBean(page);
	}
}
