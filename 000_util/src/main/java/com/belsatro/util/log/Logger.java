/*
 * Wraps a java.util.logging logger behind debug, info, warn, error and fatal methods. Every call
 * goes through log, which checks the level before building the message and passes the delegate's
 * name as the source class. The pattern overloads format through MessageFormat and treat a
 * trailing Throwable as the cause.
 */
package com.belsatro.util.log;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * A logger on java.util.logging. debug maps to FINE, trace to FINEST, warn to WARNING, error and
 * fatal to SEVERE. Patterns with arguments are formatted by {@link MessageFormat}; a
 * {@link Throwable} as the last argument is logged as the cause.
 */
public class Logger {
	protected final java.util.logging.Logger delegate;

	protected Logger(java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	public boolean isTraceEnabled() {
		return delegate.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return delegate.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return delegate.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled() {
		return delegate.isLoggable(Level.WARNING);
	}

	public boolean isErrorEnabled() {
		return delegate.isLoggable(Level.SEVERE);
	}

	public boolean isFatalEnabled() {
		return delegate.isLoggable(Level.SEVERE);
	}

	public void trace(Object message) {
		log(Level.FINEST, message, null);
	}

	public void debug(Object message) {
		log(Level.FINE, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void debug(String pattern, Object... args) {
		format(Level.FINE, pattern, args);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void info(String pattern, Object... args) {
		format(Level.INFO, pattern, args);
	}

	public void warn(Object message) {
		log(Level.WARNING, message, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	public void fatal(Object message) {
		log(Level.SEVERE, message, null);
	}

	public void fatal(Object message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	/**
	 * String.valueOf turns a null message into the text null instead of failing.
	 */
	protected void log(Level level, Object message, Throwable t) {
		if (delegate.isLoggable(level))
			delegate.logp(level, delegate.getName(), null, String.valueOf(message), t);
	}

	/**
	 * The level is checked first, so nothing is formatted for a discarded message. Example:
	 * debug("Loaded {0} of {1}", 3, 5, ex) logs "Loaded 3 of 5" with ex as the cause; the
	 * throwable still counts as an argument, so a {2} would show its text.
	 */
	private void format(Level level, String pattern, Object... args) {
		if (delegate.isLoggable(level)) {
			Object last = args != null && args.length > 0 ? args[args.length - 1] : null;
			log(level, MessageFormat.format(pattern, args), last instanceof Throwable ? (Throwable) last : null);
		}
	}
}
