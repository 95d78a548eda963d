package com.belsatro.util.swing.action.injection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument setter of an {@link InjectedCommand} that receives the first context object
 * of its type (for a parameterized collection: the first collection holding only elements of that
 * type) before every call. A missing required argument makes the command not executable; a missing
 * optional one is set to <code>null</code>.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Argument {
	boolean optional() default false;
}
