/*
 * Looks principals up by UUID or by user name, returning empty when none is found.
 */
package com.mivarex.authenticator.server;

import java.util.Optional;

public interface PrincipalStore<P extends AuthenticatorPrincipal> {

	Optional<P> get(String uuid);

	Optional<P> getByName(String username);
}
