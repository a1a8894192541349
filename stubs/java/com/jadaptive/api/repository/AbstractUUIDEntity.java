// Stand-in for the JADAPTIVE server's base of stored objects.
package com.jadaptive.api.repository;

import java.io.Serializable;

public abstract class AbstractUUIDEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public abstract String getResourceKey();
}
