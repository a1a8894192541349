/*
 * Links a platform User to the authenticator engine as its principal, adding a unique numeric id
 * and a registration key. Name, email and UUID are all read through the linked User, so that
 * reference must be set before they are called. The record is neither creatable nor updatable from
 * the UI.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.FieldOptions;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.user.User;
import com.mivarex.authenticator.server.AuthenticatorPrincipal;

@ObjectDefinition(resourceKey = AuthenticatorUser.RESOURCE_KEY, creatable = false, updatable = false, defaultColumn = "name")
public class AuthenticatorUser extends AbstractUUIDEntity implements AuthenticatorPrincipal {

	private static final long serialVersionUID = 3495643577469949840L;

	public static final String RESOURCE_KEY = "authenticatorUser";

	@ObjectField(type = FieldType.LONG, unique = true)
	private Long uniqueId;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "users", options = { FieldOptions.CASCADE_ON_DELETED_REFERENCE})
	private User user;

	@ObjectField(type = FieldType.TEXT)
	private String registrationKey;

	@Override
	public String getName() {
		return user.getUsername();
	}
	
	public String getEmail() {
		return user.getEmail();
	}

	/**
	 * Unboxes uniqueId, so it throws NullPointerException if the id has not been set; setUniqueId
	 * must come first.
	 */
	public long getId() {
		return getUniqueId();
	}

	public String getUUID() {
		return user.getUuid();
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getRegistrationKey() {
		return registrationKey;
	}

	public void setRegistrationKey(String registrationKey) {
		this.registrationKey = registrationKey;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
