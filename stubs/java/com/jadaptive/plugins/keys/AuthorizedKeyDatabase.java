// Stand-in for the JADAPTIVE server's source of a user's SSH authorized keys.
package com.jadaptive.plugins.keys;

import com.jadaptive.api.user.User;
import com.sshtools.common.ssh.components.SshPublicKey;

import java.io.IOException;
import java.util.Collection;

import org.pf4j.ExtensionPoint;

public interface AuthorizedKeyDatabase extends ExtensionPoint {

	Collection<SshPublicKey> getPublicKeys(User user) throws IOException;

	Integer getKeyPriority();
}
