// Stand-in for the JADAPTIVE server's database of objects owned by a user; InMemoryObjectDatabase implements it.
package com.jadaptive.api.db;

import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.user.User;

import java.util.Collection;

public interface PersonalObjectDatabase<T extends AbstractUUIDEntity> {

	Collection<T> getPersonalObjects(Class<T> resourceClass, User user);

	long getPersonalObjectCount(Class<T> resourceClass, User user, SearchField... fields);

	T max(Class<T> resourceClass, String field, SearchField... fields);

	void saveOrUpdate(T object);

	void deletePersonalObject(T object);
}
