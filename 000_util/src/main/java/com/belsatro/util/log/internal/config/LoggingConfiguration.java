package com.belsatro.util.log.internal.config;

import java.util.ArrayList;
import java.util.List;

import com.belsatro.util.log.qualified.QualifiedLogListener;

/**
 * The logging configuration: the qualified log listeners registered per thread.
 */
public class LoggingConfiguration {
	private static final LoggingConfiguration GLOBAL = new LoggingConfiguration();

	private final ThreadLocal<List<QualifiedLogListener>> listeners = ThreadLocal.withInitial(ArrayList::new);

	public static LoggingConfiguration getGlobal() {
		return GLOBAL;
	}

	public void addThreadLocalQualifiedLogListener(QualifiedLogListener listener) {
		listeners.get().add(listener);
	}

	public void removeThreadLocalQualifiedLogListener(QualifiedLogListener listener) {
		listeners.get().remove(listener);
	}

	/** A copy, so listeners may unregister while being told. */
	public List<QualifiedLogListener> getThreadLocalQualifiedLogListeners() {
		return new ArrayList<QualifiedLogListener>(listeners.get());
	}
}
