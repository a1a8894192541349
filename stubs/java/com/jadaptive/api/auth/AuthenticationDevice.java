// Stand-in for the JADAPTIVE server's personal authentication device, owned by one user.
package com.jadaptive.api.auth;

import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.user.User;

public abstract class AuthenticationDevice extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	private String owner;

	private String name;

	public String getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner.getUuid();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
