// Stand-in for the JADAPTIVE server's stored properties: strings in memory.
package com.jadaptive.api.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PropertyService {

	private final Map<String, String> properties = new ConcurrentHashMap<>();

	public String getString(String name, String defaultValue) {
		return properties.getOrDefault(name, defaultValue);
	}

	public void setString(String name, String value) {
		properties.put(name, value);
	}
}
