/*
 * Creates Logger and QualifiedLogger wrappers, a new one on each call, around the
 * java.util.logging logger of a class name or given name.
 */
package com.belsatro.util.log;

import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * Hands out loggers named after a class or a name.
 */
public final class LoggerFactory {
	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public static QualifiedLogger getQualifiedLogger(Class<?> clazz) {
		return new QualifiedLogger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	/**
	 * The empty name selects java.util.logging's root logger.
	 */
	public static Logger getRootLogger() {
		return getLogger("");
	}
}
