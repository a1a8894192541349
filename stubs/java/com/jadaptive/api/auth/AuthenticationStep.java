// Stand-in for the JADAPTIVE server's authentication step, listed on the home page.
package com.jadaptive.api.auth;

import org.pf4j.ExtensionPoint;

public interface AuthenticationStep extends ExtensionPoint {

	String getResourceKey();

	boolean isIdentityStep();

	boolean isSecretStep();

	String getConfigurationPage();

	String getBundle();

	boolean isReady();
}
