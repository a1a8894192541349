// Stand-in for the JADAPTIVE server's object database; InMemoryObjectDatabase implements it.
package com.jadaptive.api.db;

import com.jadaptive.api.repository.AbstractUUIDEntity;

public interface TenantAwareObjectDatabase<T extends AbstractUUIDEntity> {

	T get(String uuid, Class<T> resourceClass);

	T max(Class<T> resourceClass, String field, SearchField... fields);

	void saveOrUpdate(T object);
}
