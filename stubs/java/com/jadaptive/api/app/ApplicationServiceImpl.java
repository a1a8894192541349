// Stand-in for the JADAPTIVE server's application service: beans of the running context.
package com.jadaptive.api.app;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationServiceImpl implements ApplicationContextAware {

	private static ApplicationServiceImpl instance;

	private ApplicationContext context;

	public static ApplicationServiceImpl getInstance() {
		return instance;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
		instance = this;
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
