/*
 * Spring component that resolves authenticator users through the platform's user service and a
 * tenant-aware object database. A user name is first turned into a platform user, and that user's
 * UUID is then the key of the authenticator record.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.user.UserService;
import com.mivarex.authenticator.server.PrincipalStore;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MivaRexPrincipalStore implements PrincipalStore<AuthenticatorUser> {

	@Autowired
	private TenantAwareObjectDatabase<AuthenticatorUser> authenticatorUsers;

	@Autowired
	private UserService userService;

	/**
	 * Authenticator users share the uuid of their platform user.
	 */
	@Override
	public Optional<AuthenticatorUser> get(String uuid) {
		try {
			return Optional.of(authenticatorUsers.get(uuid, AuthenticatorUser.class));
		} catch(ObjectNotFoundException e) {
			// A missing record is reported as empty rather than as an exception.
			return Optional.empty();
		}
	}

	@Override
	public Optional<AuthenticatorUser> getByName(String username) {
		var user = userService.getUser(username);
		// Empty when no platform user has the name, and also when that user has no authenticator
		// record.
		return Objects.isNull(user) ? Optional.empty() : get(user.getUuid());
	}
}
