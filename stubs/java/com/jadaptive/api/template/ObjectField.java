// Stand-in for the JADAPTIVE server's field annotation; SingletonObjectDatabase reads defaultValue.
package com.jadaptive.api.template;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ObjectField {

	FieldType type();

	String defaultValue() default "";

	String view() default "";

	boolean hidden() default false;

	boolean unique() default false;

	String[] options() default {};

	String references() default "";
}
