package com.belsatro.util.log.internal.msgrepo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text of a message id constant, a {@link java.text.MessageFormat} pattern filled with the
 * arguments logged with it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LogMessage {
	String value();
}
