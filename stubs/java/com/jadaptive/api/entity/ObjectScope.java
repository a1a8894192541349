// Stand-in for the JADAPTIVE server's object scopes.
package com.jadaptive.api.entity;

public enum ObjectScope {
	GLOBAL, PERSONAL
}
