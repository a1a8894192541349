// Stand-in for the JADAPTIVE server's object types.
package com.jadaptive.api.entity;

public enum ObjectType {
	COLLECTION, SINGLETON
}
