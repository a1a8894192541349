// Stand-in for the JADAPTIVE server's user service: the users of the setting host.users (name:password,...).
package com.jadaptive.api.user;

import com.jadaptive.api.entity.ObjectNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserService {

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();

	public UserService(@Value("${host.users}") String[] settings) {
		for(String setting : settings) {
			String[] nameAndPassword = setting.split(":", 2);
			User user = new User(UUID.randomUUID().toString(), nameAndPassword[0].trim());
			users.put(user.getUsername(), user);
			passwords.put(user.getUuid(), nameAndPassword[1]);
		}
	}

	public User getUser(String username) {
		return users.get(username);
	}

	public User getObjectByUUID(String uuid) {
		return users.values().stream().filter(u -> u.getUuid().equals(uuid)).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No user " + uuid));
	}

	public boolean verifyPassword(User user, String password) {
		return passwords.get(user.getUuid()).equals(password);
	}
}
