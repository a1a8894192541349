// Stand-in for the JADAPTIVE server: beans called once the application has started.
package com.jadaptive.api.app;

public interface StartupAware {

	void onApplicationStartup();
}
