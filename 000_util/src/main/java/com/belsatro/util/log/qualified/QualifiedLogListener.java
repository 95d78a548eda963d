package com.belsatro.util.log.qualified;

/**
 * Receives the qualified warnings, errors and fatal messages logged on the thread it is
 * registered for.
 */
public interface QualifiedLogListener {
	void warn(QualifiedLogEvent logEvent);

	void error(QualifiedLogEvent logEvent);

	void fatal(QualifiedLogEvent logEvent);
}
