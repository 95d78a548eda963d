package com.belsatro.util.swing.action.injection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-argument setter of an {@link InjectedCommand} that receives the whole context the
 * command is called with, as a collection or as a
 * {@link com.belsatro.util.swing.action.Context Context}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllArguments {
}
