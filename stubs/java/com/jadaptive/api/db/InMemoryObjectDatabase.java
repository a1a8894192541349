// Stand-in for the JADAPTIVE server's object store: one in-memory map of objects by uuid.
package com.jadaptive.api.db;

import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.user.User;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class InMemoryObjectDatabase<T extends AbstractUUIDEntity> implements TenantAwareObjectDatabase<T>, PersonalObjectDatabase<T>, SingletonObjectDatabase<T> {

	private final Map<String, AbstractUUIDEntity> objects = new ConcurrentHashMap<>();

	@Autowired
	private Environment settings;

	@Override
	public T get(String uuid, Class<T> resourceClass) {
		return list(resourceClass, SearchField.eq("uuid", uuid)).findFirst().orElseThrow(() -> new ObjectNotFoundException("No object " + uuid));
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public T max(Class<T> resourceClass, String field, SearchField... fields) {
		return list(resourceClass, fields).filter(o -> SearchField.read(o, field) != null)
				.max((a, b) -> ((Comparable) SearchField.read(a, field)).compareTo(SearchField.read(b, field)))
				.orElseThrow(() -> new ObjectNotFoundException("No " + resourceClass.getSimpleName()));
	}

	@Override
	public void saveOrUpdate(T object) {
		if(Objects.isNull(object.getUuid())) {
			object.setUuid(UUID.randomUUID().toString());
		}
		objects.put(object.getUuid(), object);
	}

	@Override
	public Collection<T> getPersonalObjects(Class<T> resourceClass, User user) {
		return personal(resourceClass, user).toList();
	}

	@Override
	public long getPersonalObjectCount(Class<T> resourceClass, User user, SearchField... fields) {
		return personal(resourceClass, user, fields).count();
	}

	@Override
	public void deletePersonalObject(T object) {
		objects.remove(object.getUuid());
	}

	/**
	 * The stored object, else a new one whose fields take the setting
	 * host.singleton.<resourceKey>.<field>, or when null their declared default.
	 */
	@Override
	public T getObject(Class<T> resourceClass) {
		return list(resourceClass).findFirst().orElseGet(() -> {
			T object = BeanUtils.instantiateClass(resourceClass);
			for(Field field : resourceClass.getDeclaredFields()) {
				ObjectField definition = field.getAnnotation(ObjectField.class);
				if(definition != null) {
					ReflectionUtils.makeAccessible(field);
					Object current = ReflectionUtils.getField(field, object);
					String value = settings.getProperty("host.singleton." + object.getResourceKey() + "." + field.getName(),
							Objects.isNull(current) ? definition.defaultValue() : current.toString());
					ReflectionUtils.setField(field, object, new SimpleTypeConverter().convertIfNecessary(value, field.getType()));
				}
			}
			return object;
		});
	}

	private Stream<T> personal(Class<T> resourceClass, User user, SearchField... fields) {
		return list(resourceClass, fields).filter(SearchField.eq("owner", user.getUuid())::matches);
	}

	private Stream<T> list(Class<T> resourceClass, SearchField... fields) {
		return objects.values().stream().filter(resourceClass::isInstance).map(resourceClass::cast)
				.filter(o -> Arrays.stream(fields).allMatch(f -> f.matches(o)));
	}
}
