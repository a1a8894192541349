/*
 * Supplies SSH authorized keys taken from the devices registered to a user's authenticator
 * account. The user's UUID is used to look up the authenticator principal, and then that
 * principal's devices are read from the device store. Both the modern and the legacy public key of
 * each device are returned. A user with no authenticator principal gets an empty collection.
 */
package com.mivarex.plugins.authenticator.server.impl;

import com.jadaptive.api.user.User;
import com.jadaptive.plugins.keys.AuthorizedKeyDatabase;
import com.mivarex.authenticator.server.Device;
import com.mivarex.plugins.authenticator.server.AuthenticatorUser;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DeviceAuthorizedKeyDatabase implements AuthorizedKeyDatabase {

	@Autowired
	private MivaRexPrincipalStore principalStore; 
	
	@Autowired
	private MivaRexDeviceStore deviceStore; 
	
	@Override
	public Collection<SshPublicKey> getPublicKeys(User user) throws IOException {
		if(Log.isInfoEnabled()) {
			Log.info("Looking up authorized keys from LB authenticator devices for {}", user.getDisplayName());
		}
		Optional<AuthenticatorUser> principal = principalStore.get(user.getUuid());
		if(principal.isPresent()) {
			List<SshPublicKey> keys = new ArrayList<>();
			// Each device adds two keys, so a principal with three devices yields six keys.
			for(Device d : deviceStore.getDevices(principal.get())) {
				keys.add(SshKeyUtils.getPublicKey(d.getModernKey()));
				keys.add(SshKeyUtils.getPublicKey(d.getLegacyKey()));
			}
			return keys;
		}
		else
			return Collections.emptyList();
	}

	@Override
	public Integer getKeyPriority() {
		return Integer.MIN_VALUE;
	}

}
