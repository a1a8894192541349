// Stand-in for the JADAPTIVE server's object definition annotation.
package com.jadaptive.api.template;

import com.jadaptive.api.entity.ObjectScope;
import com.jadaptive.api.entity.ObjectType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectDefinition {

	String resourceKey();

	String bundle() default "";

	ObjectType type() default ObjectType.COLLECTION;

	ObjectScope scope() default ObjectScope.GLOBAL;

	boolean creatable() default true;

	boolean updatable() default true;

	String defaultColumn() default "";
}
