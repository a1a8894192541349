// Stand-in for the JADAPTIVE server's search criteria: eq compares a bean property.
package com.jadaptive.api.db;

import java.util.Objects;

import org.springframework.beans.BeanWrapperImpl;

public class SearchField {

	private final String field;
	private final Object value;

	private SearchField(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	public static SearchField eq(String field, Object value) {
		return new SearchField(field, value);
	}

	boolean matches(Object bean) {
		return Objects.equals(value, read(bean, field));
	}

	static Object read(Object bean, String field) {
		return new BeanWrapperImpl(bean).getPropertyValue(field);
	}
}
