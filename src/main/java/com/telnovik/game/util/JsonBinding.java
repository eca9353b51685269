/*
 * Marks fields for JsonMapper's reflection-based conversion; it is retained at runtime so
 * getAnnotation can find it.
 */
package com.telnovik.game.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class JsonBinding {

	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonField {
		String key() default "";

		int index() default 0;

		/**
		 * 0 plain value, 1 nested array, 2 nested object, 3 list; key is used in objects, index in
		 * arrays.
		 */
		int type() default 0;
	}
}
