// Stand-in for the JADAPTIVE server's database of singleton objects; InMemoryObjectDatabase implements it.
package com.jadaptive.api.db;

import com.jadaptive.api.repository.AbstractUUIDEntity;

public interface SingletonObjectDatabase<T extends AbstractUUIDEntity> {

	T getObject(Class<T> resourceClass);
}
