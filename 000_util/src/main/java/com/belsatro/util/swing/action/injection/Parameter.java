package com.belsatro.util.swing.action.injection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument setter that receives a configuration value given as a string (see
 * {@link ParameterInjector#inject(Object, ParameterInjector.ParameterProvider)}). The string is
 * converted to the setter's type: String, int, long, float, double, boolean (or their wrappers) or
 * an enum constant's name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Parameter {
	/**
	 * The parameter's name; by default the setter's name without "set", e.g. "mode" for setMode.
	 */
	String name() default "";

	/**
	 * Whether the parameter may be left out.
	 */
	boolean optional() default false;
}
