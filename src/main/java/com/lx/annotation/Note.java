/*
 * A descriptive annotation kept at runtime, with one required text value, allowed on types,
 * methods, fields, constructors and parameters.
 */
package com.lx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface Note {

	/**
	 * 说明
	 */
	String value();
}
