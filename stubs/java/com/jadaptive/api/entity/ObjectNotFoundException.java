// Stand-in for the JADAPTIVE server: thrown when no stored object matches.
package com.jadaptive.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
