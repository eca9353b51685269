/*
 * Tags fields with a group number that parseObjectWithMode uses to choose which fields to fill.
 */
package com.telnovik.game.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class JsonGroups {

	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface JsonGroup {
		/**
		 * Fields tagged 0 are kept for every requested group.
		 */
		int group() default 0;
	}
}
