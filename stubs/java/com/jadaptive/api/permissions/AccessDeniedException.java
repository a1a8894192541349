// Stand-in for the JADAPTIVE server: thrown when the caller may not do what it asks.
package com.jadaptive.api.permissions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
