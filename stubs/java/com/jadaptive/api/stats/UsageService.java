// Stand-in for the JADAPTIVE server's usage statistics: counters by key and values.
package com.jadaptive.api.stats;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class UsageService {

	private final Map<List<String>, Long> counters = new ConcurrentHashMap<>();

	public void log(long count, String key, String... values) {
		counters.merge(counter(key, values), count, Long::sum);
	}

	public long sumAnd(String key, String... values) {
		return counters.getOrDefault(counter(key, values), 0L);
	}

	private List<String> counter(String key, String... values) {
		return List.of(key, String.join("\n", values));
	}
}
