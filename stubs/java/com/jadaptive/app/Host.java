// Stand-in for the JADAPTIVE server's start: scans the plugin, the engine and this stand-in, makes every @Extension
// class a bean, and calls each StartupAware once the application is ready.
package com.jadaptive.app;

import com.jadaptive.api.app.StartupAware;

import org.pf4j.Extension;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.event.EventListener;

@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.jadaptive", "com.mivarex" }, includeFilters = @Filter(Extension.class))
public class Host {

	public static void main(String[] args) {
		SpringApplication.run(Host.class, args);
	}

	@EventListener
	public void started(ApplicationReadyEvent event) {
		event.getApplicationContext().getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
	}
}
