// Stand-in for the JADAPTIVE server's base of singleton objects.
package com.jadaptive.api.repository;

public abstract class SingletonUUIDEntity extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;
}
