/*
 * Defines the single site-wide settings record for the authenticator, stored as a SINGLETON object
 * and edited in one view. MivaRexAuthenticatorPage.canAuthenticate loads it through
 * SingletonObjectDatabase and reads the login-registration flag from it.
 */
package com.mivarex.plugins.authenticator.server;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.repository.SingletonUUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;

@ObjectDefinition(bundle=MivaRexAuthenticatorService.BUNDLE,resourceKey=AuthenticatorConfiguration.RESOURCE_KEY,type=ObjectType.SINGLETON)
public class AuthenticatorConfiguration extends SingletonUUIDEntity {


	private static final long serialVersionUID = 4909407309069662780L;
	
	/**
	 * Used both in the ObjectDefinition annotation and by getResourceKey, so the two always agree.
	 */
	public final static String RESOURCE_KEY = "authenticatorConfiguration";
	/**
	 * All three fields name this view, so they are grouped under the same view.
	 */
	public static final String AUTHENTICATOR_VIEW = "authenticatorView";
	
	/**
	 * When true, a user with no device may register one during a login policy that requires a
	 * password, as checked in MivaRexAuthenticatorPage.canAuthenticate.
	 */
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = AUTHENTICATOR_VIEW)
	Boolean allowLoginRegistration;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = AUTHENTICATOR_VIEW)
	Boolean allowSkip;
	
	/**
	 * The initializer matches the annotation default of 5, so a newly constructed object already
	 * holds 5 before any stored value is applied.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "5", view = AUTHENTICATOR_VIEW)
	Integer maximumSkips = 5;


	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getAllowLoginRegistration() {
		return allowLoginRegistration;
	}

	public void setAllowLoginRegistration(Boolean allowLoginRegistration) {
		this.allowLoginRegistration = allowLoginRegistration;
	}

	public Boolean getAllowSkip() {
		return allowSkip;
	}

	public void setAllowSkip(Boolean allowSkip) {
		this.allowSkip = allowSkip;
	}

	public Integer getMaximumSkips() {
		return maximumSkips;
	}

	public void setMaximumSkips(Integer maximumSkips) {
		this.maximumSkips = maximumSkips;
	}

	
}
