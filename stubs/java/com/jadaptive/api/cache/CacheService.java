// Stand-in for the JADAPTIVE server's caches: one map per cache name.
package com.jadaptive.api.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CacheService {

	private final Map<String, Map<?, ?>> caches = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getCacheOrCreate(String name, Class<K> keyType, Class<V> valueType) {
		return (Map<K, V>) caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
	}
}
