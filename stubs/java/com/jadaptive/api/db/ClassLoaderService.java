// Stand-in for the JADAPTIVE server's class loader service: resources on the class path.
package com.jadaptive.api.db;

import java.net.URL;

import org.springframework.stereotype.Component;

@Component
public class ClassLoaderService {

	public URL getResource(String name) {
		return getClass().getClassLoader().getResource(name);
	}
}
