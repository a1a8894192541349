// Stand-in for the JADAPTIVE server's session settings.
package com.jadaptive.api.session;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SessionUtils {

	@Value("${host.session-timeout-minutes:30}")
	private int timeout;

	public int getTimeout() {
		return timeout;
	}
}
