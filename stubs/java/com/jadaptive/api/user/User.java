// Stand-in for the JADAPTIVE server's user.
package com.jadaptive.api.user;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uuid;
	private final String username;

	public User(String uuid, String username) {
		this.uuid = uuid;
		this.username = username;
	}

	public String getUuid() {
		return uuid;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return username;
	}

	/**
	 * The stand-in's users have no email address.
	 */
	public String getEmail() {
		return null;
	}
}
